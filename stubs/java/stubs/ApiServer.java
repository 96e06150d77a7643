/*
 * Stand-in for the mail service's HTTP API (a replacement server on this machine, not the real
 * service). It answers the four POST calls that MandrillRequest makes - users/info,
 * tags/all-time-series, messages/search and rejects/list - from one account held in a data file,
 * computing every answer from that data. Messages and rejects are given by their age in hours
 * ("hours_ago"), so the windows stay right whatever the date. "today" is taken as the last 24 hours.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

	private static final long HOUR = 3600;
	private static final String[] COUNTERS = { "sent", "hard_bounces", "soft_bounces", "rejects", "complaints",
			"unsubs", "opens", "clicks", "unique_opens", "unique_clicks" };

	private final JSONObject account;
	private final long startedAt = System.currentTimeMillis() / 1000;

	public ApiServer(JSONObject account) {
		this.account = account;
	}

	public String apiKey() {
		return account.optString("key");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try {
			if (!apiKey().equals(form.get("key"))) {
				sendError(exchange, "Invalid_Key", "Invalid API key");
				return;
			}
			Object answer;
			if (path.endsWith("users/info.json")) {
				answer = userInfo();
			} else if (path.endsWith("tags/all-time-series.json")) {
				answer = timeSeries();
			} else if (path.endsWith("messages/search.json")) {
				answer = search(form.get("query"));
			} else if (path.endsWith("rejects/list.json")) {
				answer = rejects(form.get("email"), "true".equals(form.get("include_expired")));
			} else {
				StubServer.send(exchange, 404, "text/plain", "Unknown call".getBytes(StandardCharsets.UTF_8));
				return;
			}
			StubServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			// a call that the data can't answer, e.g. an account without a username
			sendError(exchange, "GeneralError", e.getMessage());
		}
	}

	/** Answers as the service answers a failed call. */
	private static void sendError(HttpExchange exchange, String name, String message) throws IOException {
		String error = "{\"status\":\"error\",\"code\":-1,\"name\":" + JSONObject.quote(name) + ",\"message\":"
				+ JSONObject.quote(message) + "}";
		StubServer.send(exchange, 500, "application/json", error.getBytes(StandardCharsets.UTF_8));
	}

	/** The service's GMT form of a time given in seconds since the epoch. */
	private static String gmt(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(seconds * 1000));
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Seconds since the epoch at which a message or reject of the given age happened. */
	private long timeOf(JSONObject item) {
		return startedAt - (long) (item.optDouble("hours_ago") * HOUR);
	}

	private List<JSONObject> messages() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = account.getJSONArray("messages");
		for (int i = 0; i < all.length(); i++) {
			list.add(all.getJSONObject(i));
		}
		list.sort((a, b) -> Long.compare(timeOf(b), timeOf(a)));
		return list;
	}

	private JSONObject userInfo() throws JSONException {
		// Only three windows are built here. The service's users/info also reports last_60_days,
		// last_90_days and all_time stats, along with fields such as public_id and created_at.
		JSONObject stats = new JSONObject()
				.put("today", statsSince(startedAt - 24 * HOUR))
				.put("last_7_days", statsSince(startedAt - 7 * 24 * HOUR))
				.put("last_30_days", statsSince(startedAt - 30 * 24 * HOUR));
		return new JSONObject()
				.put("username", account.getString("username"))
				.put("reputation", account.getInt("reputation"))
				.put("hourly_quota", account.getInt("hourly_quota"))
				.put("backlog", account.getInt("backlog"))
				.put("stats", stats);
	}

	private JSONObject statsSince(long since) throws JSONException {
		JSONObject counts = emptyCounts();
		for (JSONObject message : messages()) {
			if (timeOf(message) > since) {
				count(counts, message);
			}
		}
		return counts;
	}

	private static JSONObject emptyCounts() throws JSONException {
		JSONObject counts = new JSONObject();
		for (String counter : COUNTERS) {
			counts.put(counter, 0);
		}
		return counts;
	}

	private static void add(JSONObject counts, String counter, long amount) throws JSONException {
		counts.put(counter, counts.getLong(counter) + amount);
	}

	/** Adds one message to a set of counters, as the service counts it. */
	private static void count(JSONObject counts, JSONObject message) throws JSONException {
		String state = message.getString("state");
		int opens = message.optInt("opens");
		int clicks = message.optInt("clicks");
		add(counts, "sent", 1);
		add(counts, "hard_bounces", state.equals("bounced") ? 1 : 0);
		add(counts, "soft_bounces", state.equals("soft-bounced") ? 1 : 0);
		add(counts, "rejects", state.equals("rejected") ? 1 : 0);
		add(counts, "complaints", message.optInt("complaints"));
		add(counts, "unsubs", message.optInt("unsubs"));
		add(counts, "opens", opens);
		add(counts, "clicks", clicks);
		add(counts, "unique_opens", opens > 0 ? 1 : 0);
		add(counts, "unique_clicks", clicks > 0 ? 1 : 0);
	}

	/** One point per hour of the last 30 days that has messages, newest first. */
	private JSONArray timeSeries() throws JSONException {
		TreeMap<Long, JSONObject> hours = new TreeMap<Long, JSONObject>();
		for (JSONObject message : messages()) {
			long ts = timeOf(message);
			if (ts > startedAt - 30 * 24 * HOUR) {
				long hour = ts - Math.floorMod(ts, HOUR);
				if (!hours.containsKey(hour)) {
					hours.put(hour, emptyCounts());
				}
				count(hours.get(hour), message);
			}
		}
		JSONArray series = new JSONArray();
		for (Map.Entry<Long, JSONObject> hour : hours.descendingMap().entrySet()) {
			series.put(hour.getValue().put("time", gmt(hour.getKey())));
		}
		return series;
	}

	private JSONArray search(String query) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject message : messages()) {
			// Matching is a plain substring test on email, subject or sender, and no parameter but
			// query is read. The service's messages/search reads a search syntax with field names
			// and also takes date bounds and a limit.
			boolean matches = "*".equals(query) || query == null
					|| message.optString("email").contains(query)
					|| message.optString("subject").contains(query)
					|| message.optString("sender").contains(query);
			if (matches) {
				JSONObject answer = new JSONObject()
						.put("ts", timeOf(message))
						.put("_id", message.getString("_id"))
						.put("sender", message.getString("sender"))
						.put("subject", message.getString("subject"))
						.put("email", message.getString("email"))
						.put("tags", message.optJSONArray("tags") == null ? new JSONArray() : message.getJSONArray("tags"))
						.put("opens", message.optInt("opens"))
						.put("clicks", message.optInt("clicks"))
						.put("state", message.getString("state"));
				if (message.has("diag")) {
					answer.put("diag", message.getString("diag"));
				}
				found.put(answer);
			}
		}
		return found;
	}

	private JSONArray rejects(String email, boolean includeExpired) throws JSONException {
		JSONArray found = new JSONArray();
		JSONArray all = account.getJSONArray("rejects");
		for (int i = 0; i < all.length(); i++) {
			JSONObject reject = all.getJSONObject(i);
			long created = timeOf(reject);
			long expires = created + (long) (reject.getDouble("lasts_hours") * HOUR);
			boolean expired = expires <= startedAt;
			if ((email == null || email.equals(reject.getString("email"))) && (includeExpired || !expired)) {
				found.put(new JSONObject()
						.put("email", reject.getString("email"))
						.put("reason", reject.getString("reason"))
						.put("detail", reject.getString("detail"))
						.put("created_at", gmt(created))
						.put("last_event_at", gmt(created))
						.put("expires_at", gmt(expires))
						.put("expired", expired));
			}
		}
		return found;
	}
}
