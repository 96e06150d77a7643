package com.meltetec.mandrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** Starts the stand-ins with the test's own account data and points the app at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected JSONObject account;
	protected StubServer stubs;

	protected String dataFile() {
		return "src/test/resources/account.json";
	}

	@Before
	public void startStubs() throws Exception {
		account = StubServer.readAccount(dataFile());
		stubs = new StubServer(0, account);
		stubs.pointAppHere();
	}

	@After
	public void stopStubs() throws Exception {
		stubs.stop();
	}

	/** Starts the activity that the app asked for last, as Android would, and checks its class. */
	protected static <T extends Activity> T follow(Class<T> expected) {
		return followController(expected).get();
	}

	protected static <T extends Activity> ActivityController<T> followController(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Clicks a dialog's button and lets its handler run. */
	protected static void press(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Does what a WebView does with the sign-in page it was given: asks the sign-in stand-in for
	 * it and hands the redirect that comes back to the WebView's client.
	 */
	protected void followSignIn(WebView webView) throws Exception {
		String page = shadowOf(webView).getLastLoadedUrl().replaceFirst("^https?://[^/]+/", stubs.baseUrl());
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
