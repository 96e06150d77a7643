/*
 * Runs the app once against the local servers, from the login screen through browser sign-in back
 * to the dashboard. For each screen it prints every visible text view that has both an id and some
 * text, by resource name.
 */
package com.meltetec.mandrill;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-ins with the shipped data, then the Application and
 * the launcher activity under Robolectric as Android does, and prints what each screen shows while
 * a user connects and reaches the dashboard.
 */
public class StartApp extends AppTest {

	@Override
	protected String dataFile() {
		return "stubs/data/account.json";
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree, so its children are never visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id (NO_ID, which is -1) are left out, since no resource entry name can
		// be looked up for them. Empty text views are skipped as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getId() > 0) {
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		print(login.get());

		login.get().findViewById(R.id.connect_button).performClick();
		BrowserActivity browser = follow(BrowserActivity.class);
		WebView webView = (WebView) browser.findViewById(R.id.web_view);
		System.out.println("== BrowserActivity\n  web_view: " + shadowOf(webView).getLastLoadedUrl());
		// The login screen is paused and stopped while the browser is in front, then restarted
		// after sign-in, as Android does when the user comes back to it.
		login.pause().stop();
		followSignIn(webView);
		login.restart().start().resume();

		final DashboardActivity dashboard = follow(DashboardActivity.class);
		// The dashboard fills in only after its requests return. The print therefore waits for the
		// username and for at least two requests to reach the chart server.
		waitFor(() -> ((TextView) dashboard.findViewById(R.id.usernameButton)).getText().length() > 0
				&& stubs.charts.requests.size() >= 2);
		print(dashboard);
	}
}
