/*
 * Checks how the model classes turn service JSON into chart series and account figures, and how
 * the response handler routes a body by its top-level JSON type. A helper builds series backwards
 * from a fixed instant, so bucket sizes, order and sums can be checked exactly. One test shifts
 * the default time zone and puts it back in a finally block.
 */
package com.meltetec.mandrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meltetec.mandrill.api.MandrillResponseHandler;
import com.meltetec.mandrill.model.AccountInfo;
import com.meltetec.mandrill.model.EmailStat;
import com.meltetec.mandrill.model.EmailStatSegment;
import com.meltetec.mandrill.model.EmailStatSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	/**
	 * Fixed end of every generated series, in milliseconds, so results never depend on the clock.
	 */
	private static final long BASE = 1710111600000L; // 2024-03-10 23:00:00 GMT
	private static final long HOUR = 3600000L;

	/** One point every stepHours over the given hours back from BASE, newest first: sent 1, opens i+1. */
	private static JSONArray series(int hours, int stepHours) throws JSONException {
		// Times are written in GMT in the service's text form, so the parsing code must read them
		// as GMT to get back the same instants.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		JSONArray points = new JSONArray();
		// Example: hours 30 and step 1 give 30 points at i = 0..29. The first is at BASE with
		// opens 1 and clicks 0; the last is 29 hours earlier with opens 30.
		for (int i = 0; i < hours; i += stepHours) {
			points.put(new JSONObject().put("time", format.format(new Date(BASE - i * HOUR)))
					.put("sent", 1).put("opens", i + 1).put("clicks", i % 2));
		}
		return points;
	}

	@Test
	public void dayKeepsTheNewest24HoursOldestFirstWithSparseLabels() throws Exception {
		// Of the 30 points, only i = 0..23 are kept, reversed. Index 0 is i = 23 (opens 24) and
		// index 23 is i = 0 (opens 1), so the maximum open count is 24, while sent stays 1 and
		// clicks alternate 0 and 1.
		EmailStatSet day = new EmailStatSet(EmailStatSegment.DAY, series(30, 1));
		assertEquals(24, day.getSent().size());
		assertEquals(Long.valueOf(24), day.getOpens().get(0));
		assertEquals(Long.valueOf(1), day.getOpens().get(23));
		assertEquals(24, day.getMaxOpen());
		assertEquals(1, day.getMaxClick());
		assertEquals(1, day.getMaxSent());
		// Expected labels fall on every fourth kept point, at 20, 16, 12, 8, 4 and 0 hours before
		// BASE. That is six labels, oldest first, formatted with the default zone's "ha" pattern.
		List<String> labels = new ArrayList<String>();
		for (int i = 20; i >= 0; i -= 4) {
			labels.add(new SimpleDateFormat("ha").format(new Date(BASE - i * HOUR)));
		}
		assertEquals(labels, day.getLabels());
	}

	@Test
	public void weekAndMonthSumWholeDaysUpToTheirCap() throws Exception {
		// Step 4 over 240 hours gives 60 points, six per day. Only the newest 7 days are kept,
		// each summing six sent.
		EmailStatSet week = new EmailStatSet(EmailStatSegment.WEEK, series(24 * 10, 4));
		assertEquals(7, week.getSent().size());
		assertEquals(Arrays.asList(6L, 6L, 6L, 6L, 6L, 6L, 6L), week.getSent());
		assertEquals(7, week.getLabels().size());
		assertEquals(6, week.getMaxSent());

		// Step 12 over 960 hours gives 80 points across 40 days. The cap keeps 30 daily buckets,
		// and only 5 of them carry labels.
		EmailStatSet month = new EmailStatSet(EmailStatSegment.MONTH, series(24 * 40, 12));
		assertEquals(30, month.getSent().size());
		assertEquals(5, month.getLabels().size());

		// the oldest bucket counts too when the series ends before the cap
		EmailStatSet shortMonth = new EmailStatSet(EmailStatSegment.MONTH, series(24 * 3, 12));
		assertEquals(Arrays.asList(2L, 2L, 2L), shortMonth.getSent());
		assertEquals(Long.valueOf(49 + 61), shortMonth.getOpens().get(0));

		// off GMT too, the points of one local day form one bucket
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			// The two points, at 23:00 and 22:00 GMT, become 04:00 and 03:00 at GMT+05:00. Both
			// fall on one local day, so one bucket sums sent to 2.
			assertEquals(Arrays.asList(2L), new EmailStatSet(EmailStatSegment.WEEK, series(2, 1)).getSent());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void accountInfoAndStatParsing() throws Exception {
		AccountInfo info = new AccountInfo(new JSONObject("{\"username\":\"u\",\"reputation\":50,\"hourly_quota\":9,"
				+ "\"backlog\":2,\"stats\":{\"today\":{\"sent\":4,\"hard_bounces\":1,\"soft_bounces\":2,\"rejects\":3,"
				+ "\"complaints\":5,\"unsubs\":6,\"opens\":7,\"unique_opens\":8,\"clicks\":9,\"unique_clicks\":10},"
				+ "\"last_30_days\":{\"sent\":40}}}"));
		assertEquals("u", info.getUsername());
		assertEquals(50, info.getReputation());
		assertEquals(9, info.getHourlyQuota());
		assertEquals(2, info.getBacklog());
		EmailStat today = info.getTodayStats();
		assertEquals(Arrays.asList(4L, 1L, 2L, 3L, 5L, 6L, 7L, 8L, 9L, 10L), Arrays.asList(today.getSent(), today.getHardBounces(),
				today.getSoftBounces(), today.getRejects(), today.getComplaints(), today.getUnsubs(), today.getOpens(),
				today.getUniqueOpens(), today.getClicks(), today.getUniqueClicks()));
		// The stats object has no last_7_days, yet weekly stats come back as zero counts. An
		// account with no stats at all instead gives null today stats.
		assertEquals(0, info.getWeeklyStats().getSent());
		assertEquals(40, info.getMonthlyStats().getSent());
		assertNull(new AccountInfo(new JSONObject("{\"username\":\"u\"}")).getTodayStats());
		// A null JSON object is accepted and leaves the username null.
		assertNull(new AccountInfo(null).getUsername());

		EmailStat point = new EmailStat(new JSONObject("{\"time\":\"2012-12-11 14:00:00\"}"));
		// The time string is read as GMT, and the expected milliseconds are that instant.
		assertEquals(1355234400000L, point.getTime().getTime());
		assertEquals(new SimpleDateFormat("ha").format(point.getTime()), point.getTimeLabel());
		// Without a time, the time is null and both labels are empty strings rather than null.
		EmailStat untimed = new EmailStat(new JSONObject("{}"));
		assertNull(untimed.getTime());
		assertEquals("", untimed.getTimeLabel());
		assertEquals("", untimed.getDateLabel());
	}

	@Test
	public void responseHandlerDispatchesByTopLevelType() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Four bodies: an object, an array, a truncated object that must fail with a
		// JSONException, and a bare JSON string.
		for (String body : Arrays.asList("{\"a\":1}", "[1,2]", "{\"a\":", "\"text\"")) {
			new MandrillResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					calls.add("object " + response.optInt("a"));
				}

				@Override
				public void onSuccess(JSONArray response) {
					calls.add("array " + response.length());
				}

				@Override
				public void onFailure(Throwable ex) {
					calls.add("failure " + (ex instanceof JSONException));
				}
			}.execute(body);
		}
		// Waits for three callbacks, then idles the main looper so anything still queued runs
		// before the check. The exact list shows that the bare string body reaches none of the
		// three callbacks.
		AppTest.waitFor(() -> calls.size() >= 3);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("object 1", "array 2", "failure true"), calls);
	}
}
