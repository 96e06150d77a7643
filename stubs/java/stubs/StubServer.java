/*
 * Starts the stand-ins on this machine's loopback address: one HTTP server for the API server
 * replacement (any path ending in a call's name) and the sign-in stand-in (/api-auth), and the
 * chart renderer stand-in on the next port (a free one when the port is 0). Alone:
 * StubServer [port [data file]], default port 8089 and stubs/data/account.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private final HttpServer server;
	public final ChartRenderer charts;

	/** Starts the stand-ins on the port (0 for a free one) with the account in the data. */
	public StubServer(int port, JSONObject account) throws IOException {
		ApiServer api = new ApiServer(account);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", api);
		server.createContext("/api-auth", new SignInPage(api.apiKey()));
		server.start();
		charts = new ChartRenderer(port == 0 ? 0 : port + 1);
	}

	public static JSONObject readAccount(String file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Points the app at this server through its settings. */
	public void pointAppHere() {
		System.setProperty("api.base_url", apiUrl());
		System.setProperty("chart.base_url", chartUrl());
	}

	public String apiUrl() {
		return baseUrl() + "api/1.0/";
	}

	public String chartUrl() {
		return "http://127.0.0.1:" + charts.port() + "/chart";
	}

	public void stop() throws IOException {
		server.stop(0);
		charts.close();
	}

	static Map<String, String> query(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		return ApiServer.parseForm(query == null ? "" : query);
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String data = args.length > 1 ? args[1] : "stubs/data/account.json";
		StubServer stubs = new StubServer(port, readAccount(data));
		System.out.println("Stand-ins at " + stubs.baseUrl() + " for the app's settings:");
		System.out.println("  -Dapi.base_url=" + stubs.apiUrl() + " -Dchart.base_url=" + stubs.chartUrl());
	}
}
