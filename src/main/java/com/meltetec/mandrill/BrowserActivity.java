package com.meltetec.mandrill;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltetec.mandrill.base.BaseActivity;
import com.meltetec.mandrill.util.Util;

/**
 * Shows the "url" extra in a WebView. When the sign-in page redirects to LoginActivity's
 * redirect_url, the API key in its "key" parameter is stored and this screen finishes, so that
 * LoginActivity goes on to the dashboard.
 */
public class BrowserActivity extends BaseActivity {

	private static final String REDIRECT_URL = "https://mandrillapp.com/device";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		setTitle(R.string.title_browser);

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(REDIRECT_URL)) {
					String key = Uri.parse(url).getQueryParameter("key");
					if (key != null) {
						Util.setPref("api_key_key", key);
					}
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
