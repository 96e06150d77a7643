/*
 * Entry screen: before an API key is stored it offers sign-in and an info page in an in-app
 * browser; once a key exists it shows a password unlock panel or goes straight to the dashboard.
 * onCreate wires the three buttons. onResume re-checks the stored key each time the screen
 * returns, so a key saved while the browser was open takes effect on coming back. The unlock
 * button and onResume both leave through showDashboard.
 */
package com.meltetec.mandrill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.meltetec.mandrill.util.Util;

import java.net.URLEncoder;

public class LoginActivity extends Activity {

	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA surface for this window instead of the device's default pixel
        // format.
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		View connectButton = findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// The browser activity gets the page to load through the "url" extra. The redirect
				// target is already percent-encoded in the literal, while the client id is encoded
				// here.
				Intent intent = new Intent().setClass(getApplicationContext(), BrowserActivity.class);		
				String url = "https://mandrillapp.com/api-auth?id=" + URLEncoder.encode("YOUR_MANDRILL_CLIENT_ID") + "&redirect_url=https%3A%2F%2Fmandrillapp.com%2Fdevice";
				intent.putExtra("url", url);
				startActivity(intent);

				// Called right after startActivity so the browser slides up while this screen
				// holds still.
				overridePendingTransition(R.anim.push_up_in,R.anim.hold);
			}
		});

		View learnButton = findViewById(R.id.learn_button);
		learnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				Intent intent = new Intent().setClass(getApplicationContext(), BrowserActivity.class);
				intent.putExtra("url", "http://mandrill.com");
				startActivity(intent);

				overridePendingTransition(R.anim.push_up_in,R.anim.hold);
			}
		});
		
		View passwordButton = findViewById(R.id.unlock_button);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {

				EditText passwordText = (EditText) findViewById(R.id.password_text);

				// On a match the keyboard is hidden first so it does not stay over the dashboard.
				// On a miss the field is cleared for a new attempt.
				if( Util.passwordMatches(passwordText.getText().toString()) ){
					
					//correct password
					
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
					showDashboard();

				} else {
					//incorrect password
					Util.showAlert(LoginActivity.this, getString(R.string.dialog_incorrect_title), null);									
					passwordText.setText("");
				}
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();  // Always call the superclass method first
		View welcomeView = findViewById(R.id.welcome);
		View passwordView = findViewById(R.id.password);

		//when logged in, show the unlock screen or go straight to the dashboard
		String api_key = Util.getStringPref("api_key_key");		
		// With no stored key the layout stays as inflated; only a stored key switches to the
		// unlock panel or skips ahead.
		if( api_key != null ){
			if( Util.isPasswordEnabled() ){
				
				welcomeView.setVisibility(View.GONE);
				passwordView.setVisibility(View.VISIBLE);

			} else {
				
				showDashboard();
			}
		}
	}
	
	private void showDashboard() {
		Intent mainIntent = new Intent().setClass(this, DashboardActivity.class);
		startActivity(mainIntent);
		// Finishing takes the login screen off the back stack, so Back from the dashboard leaves
		// the app instead of coming back here.
		finish();
		
		overridePendingTransition(R.anim.fade,R.anim.hold);
	}

}
