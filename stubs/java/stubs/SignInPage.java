/*
 * Stand-in for the service's sign-in page (sign-in is not rebuilt here). GET api-auth with "id"
 * and "redirect_url" answers a redirect to redirect_url with the stand-in account's API key added
 * as its "key" parameter, as a finished sign-in does.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SignInPage implements HttpHandler {

	private final String apiKey;

	public SignInPage(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String redirect = StubServer.query(exchange).get("redirect_url");
		if (redirect == null) {
			StubServer.send(exchange, 400, "text/plain", "redirect_url is required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Location", location);
		StubServer.send(exchange, 302, "text/plain", new byte[0]);
	}
}
