/*
 * Drives the dashboard against the StubServer started by AppTest. Most tests store an API key and
 * start LoginActivity, which is expected to forward to DashboardActivity. They then poll with
 * waitFor until background answers have filled the views. Helpers read view text and the resource
 * id a drawable came from, and assertStats checks twelve stat fields in a fixed order. The tests
 * cover account and reputation display, chart requests and paging, segment switching, a refused
 * key, answers arriving out of order, the sliding account panel, the passcode and logging out.
 */
package com.meltetec.mandrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.meltetec.mandrill.api.MandrillRequest;
import com.meltetec.mandrill.util.Util;
import com.meltetec.mandrill.view.SlidingRelativeLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DashboardTest extends AppTest {

	private DashboardActivity dashboard;

	/**
	 * With a key stored, followController asserts that login started the dashboard and runs it
	 * through setup, so its first resume has already happened.
	 */
	private ActivityController<DashboardActivity> openDashboard() {
		Util.setPref("api_key_key", "test-key");
		Robolectric.buildActivity(LoginActivity.class).setup();
		ActivityController<DashboardActivity> controller = followController(DashboardActivity.class);
		dashboard = controller.get();
		return controller;
	}

	private String text(int id) {
		return ((TextView) dashboard.findViewById(id)).getText().toString();
	}

	/**
	 * The username stays empty until the account answer is handled, so any text there marks that
	 * it has landed.
	 */
	private void waitForAccount() {
		waitFor(() -> text(R.id.usernameButton).length() > 0);
	}

	/**
	 * The stub's request count accumulates over a test, with two charts per load, so callers pass
	 * 2, then 4, then 6 as segments change.
	 */
	private void waitForCharts(final int requests) {
		waitFor(() -> stubs.charts.requests.size() >= requests
				&& ((ImageView) dashboard.findViewById(R.id.sendsChart)).getDrawable() != null
				&& ((ImageView) dashboard.findViewById(R.id.opensClicksChart)).getDrawable() != null);
	}

	/**
	 * Robolectric records the resource a drawable was inflated from, which lets tests compare it
	 * with R.drawable ids.
	 */
	private static int resId(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * expected needs at least twelve entries, matched in the order of ids.
	 */
	private void assertStats(String... expected) {
		int[] ids = { R.id.sent, R.id.delivered, R.id.deliverability, R.id.hardbounces, R.id.softbounces, R.id.rejects,
				R.id.uniqueopens, R.id.uniqueclicks, R.id.openrate, R.id.clickrate, R.id.complaints, R.id.unsubscribes };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], text(ids[i]));
		}
	}

	@Test
	public void accountAndTodayStats() {
		openDashboard();
		waitForAccount();
		assertEquals("tester", text(R.id.usernameButton));
		assertEquals("1,234", text(R.id.hourlyquota));
		assertEquals("Good", text(R.id.reputation));
		assertEquals(R.drawable.status_good, resId(dashboard.findViewById(R.id.reputationIndicator).getBackground()));
		assertEquals(View.GONE, dashboard.findViewById(R.id.alertMessage).getVisibility());
		// Day figures: 2 delivered of 3 sent gives 67% deliverability, and 1 unique open of 3 sent
		// gives a 33% open rate.
		assertStats("3", "2", "67%", "0", "1", "0", "1", "1", "33%", "33%", "0", "0");
		waitForCharts(2);
		// The progress dialog must be closed once the data is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void reputationBandsAndBacklog() throws Exception {
		ActivityController<DashboardActivity> controller = openDashboard();
		// the first resume's answer, served before the account changes, must not land after it
		waitForAccount();
		// Each row holds a reputation, its label and its indicator; 76/75 and 41/40 sit on either
		// side of the band edges, so 75 and 41 both give Good.
		int[][] bands = { { 76, R.string.excellent, R.drawable.status_excellent }, { 75, R.string.good, R.drawable.status_good },
				{ 41, R.string.good, R.drawable.status_good }, { 40, R.string.poor, R.drawable.status_poor } };
		for (int[] band : bands) {
			account.put("reputation", band[0]).put("backlog", 7);
			((TextView) dashboard.findViewById(R.id.reputation)).setText("");
			// The test expects pause and resume to ask for the account again and show the changed
			// reputation; clearing the label first lets waitFor tell the new answer from the old.
			controller.pause().resume();
			waitFor(() -> text(R.id.reputation).length() > 0);
			assertEquals(dashboard.getString(band[1]), text(R.id.reputation));
			assertEquals(band[2], resId(dashboard.findViewById(R.id.reputationIndicator).getBackground()));
		}
		// backlog 7 was put on every pass, so the alert stays visible with that count.
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.alertMessage).getVisibility());
		assertEquals("You have 7 messages in the backlog.", text(R.id.alertMessage));
	}

	@Test
	public void refreshKeepsTheAnswerThatTheOtherRequestOvertakes() throws Exception {
		// holds the account request, once its connection is chosen, until the time series has been
		// answered and handled, as a slow thread may do
		final CountDownLatch seriesHandled = new CountDownLatch(1);
		// The interceptor blocks the account request's worker thread until the latch opens, so
		// both charts are answered first.
		HttpRequestInterceptor holdAccount = (request, context) -> {
			if (request.getRequestLine().getUri().endsWith("users/info.json")) {
				try {
					seriesHandled.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		};
		// This reads MandrillRequest's static client by reflection, so the interceptor sees every
		// request the app makes during this test.
		AsyncHttpClient client = ReflectionHelpers.getStaticField(MandrillRequest.class, "client");
		DefaultHttpClient http = (DefaultHttpClient) client.getHttpClient();
		// Index 0 puts the hold ahead of any other interceptor.
		http.addRequestInterceptor(holdAccount, 0);
		try {
			openDashboard();
			waitForCharts(2);
			// The account request is released only after both charts are drawn, and its late
			// answer must still fill the username.
			seriesHandled.countDown();
			waitForAccount();
			assertEquals("tester", text(R.id.usernameButton));
		} finally {
			// Removal sits in finally so that a failure cannot leave the blocking interceptor on
			// the shared static client for later tests.
			http.removeRequestInterceptorByClass(holdAccount.getClass());
		}
	}

	@Test
	public void wrongKeyFillsNothingAndDropsTheDialog() {
		// The dashboard is built directly with a key the stub refuses; the test expects the
		// progress dialog to close and the fields to stay empty.
		Util.setPref("api_key_key", "wrong");
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals("", text(R.id.usernameButton));
		assertEquals("", text(R.id.sent));
	}

	@Test
	public void chartsAndPaging() {
		openDashboard();
		waitForCharts(2);
		// The test assumes the stub records the opens and clicks chart first and the sends chart
		// second.
		String opensClicks = stubs.charts.requests.get(0);
		String sends = stubs.charts.requests.get(1);
		// six hourly buckets, oldest first, scaled to the rounded-up maxima (opens 10, sent 10)
		assertTrue(opensClicks, opensClicks.contains("&chxr=1,0,10&chd=t:10,0,0,0,0,20|10,0,0,0,0,10&"));
		// All six sends buckets equal the axis maximum of 10.
		assertTrue(sends, sends.contains("&chxr=1,0,10&chd=t:10,10,10,10,10,10&"));
		// The axis labels are six hour values such as 3PM, separated by pipes.
		assertTrue(sends, sends.matches(".*&chxl=0:\\|(\\d+[AP]M\\|){5}\\d+[AP]M&.*"));
		// Both spinners are hidden once their charts arrive.
		assertEquals(View.GONE, dashboard.findViewById(R.id.sendsSpinner).getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.opensClicksSpinner).getVisibility());

		ViewPager pager = (ViewPager) dashboard.findViewById(R.id.pager);
		// Turning the page swaps which of the two indicator images is on.
		pager.setCurrentItem(1);
		assertEquals(R.drawable.indicator_off, resId(((ImageView) dashboard.findViewById(R.id.pageOneImage)).getDrawable()));
		assertEquals(R.drawable.indicator_on, resId(((ImageView) dashboard.findViewById(R.id.pageTwoImage)).getDrawable()));
		pager.setCurrentItem(0);
		assertEquals(R.drawable.indicator_on, resId(((ImageView) dashboard.findViewById(R.id.pageOneImage)).getDrawable()));
	}

	@Test
	public void switchSegment() {
		ActivityController<DashboardActivity> controller = openDashboard();
		View day = dashboard.findViewById(R.id.dayButton);
		View week = dashboard.findViewById(R.id.weekButton);
		View month = dashboard.findViewById(R.id.monthButton);
		// Day is selected before any data has arrived.
		assertTrue(day.isSelected());
		waitForAccount();
		waitForCharts(2);
		week.performClick();
		assertTrue(week.isSelected());
		assertFalse(day.isSelected() || month.isSelected());
		// Week figures: 3 of 5 delivered gives 60%, and 1 open of 5 sent gives 20%.
		assertStats("5", "3", "60%", "1", "1", "1", "1", "1", "20%", "20%", "0", "0");
		waitForCharts(4);

		month.performClick();
		assertTrue(month.isSelected());
		assertFalse(day.isSelected() || week.isSelected());
		// Month figures: 4 of 6 gives 67%, and 2 opens of 6 gives 33%.
		assertStats("6", "4", "67%", "1", "1", "1", "2", "2", "33%", "33%", "1", "1");
		waitForCharts(6);
		// With two requests per segment, index 5 is the month's sends chart.
		assertTrue(stubs.charts.requests.get(5).contains("&chd=t:"));

		// a recreated screen shows the segment it restores
		dashboard = controller.recreate().get();
		// After recreate, month is still the selected segment.
		assertTrue(dashboard.findViewById(R.id.monthButton).isSelected());
		assertFalse(dashboard.findViewById(R.id.dayButton).isSelected());
		waitForAccount();
	}

	@Test
	public void switchSegmentWithoutAccountInfo() {
		// Without a username, the stats must stay empty after a segment switch while the charts
		// still load.
		account.remove("username");
		openDashboard();
		waitForCharts(2);
		View week = dashboard.findViewById(R.id.weekButton);
		week.performClick();
		assertTrue(week.isSelected());
		waitForCharts(4);
		assertEquals("", text(R.id.sent));
	}

	private static void settle() {
		// This runs main looper tasks and advances the clock by 500 ms so that panel animations
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Sends a down event, one move at the midpoint and an up event, 10 ms apart, then lets
	 * animations settle.
	 */
	private static void fling(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
		settle();
	}

	@Test
	public void accountPanelOpensAndCloses() {
		openDashboard();
		SlidingRelativeLayout panel = (SlidingRelativeLayout) dashboard.findViewById(R.id.account);
		View pager = dashboard.findViewById(R.id.pager);
		assertFalse(panel.isViewOpen());

		dashboard.findViewById(R.id.usernameButton).performClick();
		settle();
		assertTrue(panel.isViewOpen());
		assertEquals(View.VISIBLE, panel.getVisibility());
		dashboard.findViewById(R.id.usernameButton).performClick();
		settle();
		assertFalse(panel.isViewOpen());
		assertEquals(View.GONE, panel.getVisibility());

		// A mostly sideways drag on the pager (300 right, 10 down) leaves the panel shut, a
		// downward drag opens it, and an upward drag on the panel closes it.
		fling(pager, 100, 300, 400, 310);
		assertFalse(panel.isViewOpen());
		fling(pager, 100, 100, 110, 400);
		assertTrue(panel.isViewOpen());
		fling(panel, 100, 300, 110, 10);
		assertFalse(panel.isViewOpen());
	}

	@Test
	public void setAndClearPasscode() {
		openDashboard();
		ImageView lock = (ImageView) dashboard.findViewById(R.id.passwordButton);
		// The lock shows selector_lock with no passcode and ic_lock_enabled with one.
		assertEquals(R.drawable.selector_lock, resId(lock.getDrawable()));

		lock.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_text)).setText("2468");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("2468", Util.getStringPref("passcode_key"));
		assertEquals(R.drawable.ic_lock_enabled, resId(lock.getDrawable()));

		lock.performClick();
		// With a passcode set, the same button's positive choice clears it.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(Util.getStringPref("passcode_key"));
		assertEquals(R.drawable.selector_lock, resId(lock.getDrawable()));
	}

	@Test
	public void logOut() {
		openDashboard();
		Util.setPref("passcode_key", "2468");
		dashboard.findViewById(R.id.logoutButton).performClick();
		// The negative choice keeps the key and the screen.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("test-key", Util.getStringPref("api_key_key"));
		assertFalse(dashboard.isFinishing());

		dashboard.findViewById(R.id.logoutButton).performClick();
		// The positive choice clears both prefs, finishes the dashboard and starts login, which
		// shows the welcome panel.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(Util.getStringPref("api_key_key"));
		assertNull(Util.getStringPref("passcode_key"));
		assertTrue(dashboard.isFinishing());
		LoginActivity login = follow(LoginActivity.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
		// Exactly one activity was started by logging out.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
