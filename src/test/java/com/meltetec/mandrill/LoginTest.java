/*
 * Tests LoginActivity, BrowserActivity and Util's passcode rules against the StubServer. Each test
 * builds a screen with Robolectric and acts on it, then uses follow to assert which activity was
 * started next. Tests that need a key or passcode store it first.
 */
package com.meltetec.mandrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.meltetec.mandrill.util.SoundPlaya;
import com.meltetec.mandrill.util.Util;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTest {

	@Test
	public void startRegistersSoundsAndShowsWelcomeWithoutKey() {
		// Startup is expected to set Util.appContext to the application and register three sounds.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertSame(RuntimeEnvironment.getApplication(), Util.appContext.getApplicationContext());
		Map<?, ?> sounds = ReflectionHelpers.getStaticField(SoundPlaya.class, "soundPoolMap");
		assertEquals(3, sounds.size());
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());
	}

	@Test
	public void connectStoresTheKeyFromTheSignInRedirectAndOpensTheDashboard() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// Connect opens BrowserActivity on the sign-in page.
		login.get().findViewById(R.id.connect_button).performClick();
		BrowserActivity browser = follow(BrowserActivity.class);
		WebView webView = (WebView) browser.findViewById(R.id.web_view);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://mandrillapp.com/api-auth?id="));
		// Pausing and stopping login mirrors the browser covering it, so the restart below is when
		// login finds the stored key.
		login.pause().stop();

		// followSignIn fetches the page from the stub and hands its redirect to the WebView
		// client, which stores the key and finishes the browser.
		followSignIn(webView);
		assertEquals("test-key", Util.getStringPref("api_key_key"));
		assertTrue(browser.isFinishing());

		login.restart().start().resume();
		follow(DashboardActivity.class);
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void learnMoreShowsTheSiteInTheBrowser() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.learn_button).performClick();
		BrowserActivity browser = follow(BrowserActivity.class);
		assertEquals("http://mandrill.com", shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void unlockWithPasscode() {
		Util.setPref("api_key_key", "test-key");
		Util.setPref("passcode_key", "4321");
		// With both a key and a passcode stored, login shows the password panel and starts
		// nothing.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.welcome).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		EditText field = (EditText) login.findViewById(R.id.password_text);
		// A wrong code and an empty one each bring up the incorrect dialog and clear the field,
		// because neither equals the stored 4321.
		for (String wrong : Arrays.asList("1234", "")) {
			field.setText(wrong);
			login.findViewById(R.id.unlock_button).performClick();
			assertEquals(login.getString(R.string.dialog_incorrect_title),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertEquals("", field.getText().toString());
			assertFalse(login.isFinishing());
		}

		field.setText("4321");
		login.findViewById(R.id.unlock_button).performClick();
		follow(DashboardActivity.class);
		assertTrue(login.isFinishing());
	}

	/**
	 * Sets the top task so that Util.applicationWillEnterBackground sees this package on top.
	 */
	private static void topTaskShows(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Screen");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	@Test
	public void passcodeIsAskedOnlyWhenTheAppLeavesTheForeground() {
		Util.setPref("api_key_key", "test-key");
		Util.setPref("passcode_key", "4321");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", "http://mandrill.com");
		ActivityController<BrowserActivity> screen = Robolectric.buildActivity(BrowserActivity.class, intent).setup();

		// This app's own package is on top, so the pause counts as moving between screens and
		// starts nothing.
		topTaskShows("com.meltetec.mandrill");
		screen.pause().resume();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// With the launcher on top, the pause counts as leaving the foreground and must start
		// login, which hides the welcome panel because a key is stored.
		topTaskShows("com.android.launcher");
		screen.pause();
		LoginActivity login = follow(LoginActivity.class);
		assertEquals(View.GONE, login.findViewById(R.id.welcome).getVisibility());
	}

	@Test
	public void passcodePrefsRules() {
		assertNull(Util.getStringPref("passcode_key"));
		assertFalse(Util.isPasswordEnabled());
		assertFalse(Util.passwordMatches(""));
		Util.setPref("passcode_key", "");
		assertTrue(Util.isPasswordEnabled());
		assertTrue(Util.passwordMatches(""));
		assertFalse(Util.passwordMatches(null));
		Util.removePref("passcode_key");
		assertFalse(Util.isPasswordEnabled());
	}
}
