/*
 * Detail screen for one message passed in as an extra. setup fills the views and colors the header
 * by delivery state. For rejected messages it fetches the reject record, whose diagnosis replaces
 * the details text. The fetched Reject is kept across configuration changes, so a rotation reuses
 * it instead of fetching again. A progress dialog covers the fetch and is dismissed on success,
 * failure or pause. The email button either copies the address or sends a plain-text report built
 * from what the views currently show.
 */
package com.meltetec.mandrill;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.ViewById;
import com.meltetec.mandrill.api.MandrillRequest;
import com.meltetec.mandrill.api.MandrillResponseHandler;
import com.meltetec.mandrill.base.BaseActivity;
import com.meltetec.mandrill.model.Message;
import com.meltetec.mandrill.model.Reject;
import com.meltetec.mandrill.util.Util;

import org.json.JSONArray;
import org.json.JSONException;

@EActivity(R.layout.message)
public class MessageActivity extends BaseActivity {

	/**
	 * Filled from the "message" intent extra before setup runs; every view filled in setup reads
	 * from it.
	 */
	@Extra
	Message message;

	/**
	 * Null until getRejection succeeds, then kept across configuration changes so setup can reuse
	 * its diagnosis without a new fetch.
	 */
	@NonConfigurationInstance
	Reject reject;

	@ViewById
	TextView email, state, details, activityMessage, subject, sendTime, sender, clicks, opens;

	@ViewById
	View openStats, clickStats, stateLayout, opensAndClicks;

	ProgressDialog dialog;

	@AfterViews
	public void setup(){

		email.setText(message.getEmail());		
		details.setText(message.getDiag());
		subject.setText(message.getSubject());
		sendTime.setText(message.getFriendlyDate());
		sender.setText(message.getSender());		

		//first letter capital
		state.setText(message.getState().substring(0, 1).toUpperCase() + message.getState().substring(1, message.getState().length()));	

		// Starts as the message's own diagnostic; the rejected branch may swap in the reject
		// record's diagnosis.
		String diagnosis = message.getDiag();
		
		if(message.getState().equals("sent")){
			
			//blue
			state.setBackgroundResource(R.color.mandrill_lightblue);
			stateLayout.setBackgroundResource(R.color.mandrill_medblue);
			
			details.setVisibility(View.GONE);
			// Clicks are shown only next to opens; a message with zero opens shows the no-activity
			// text instead of both counters.
			if(message.getOpens() > 0){								
				opensAndClicks.setVisibility(View.VISIBLE);
				opens.setText(Util.commaFormatter.format(message.getOpens()));
				clicks.setText(Util.commaFormatter.format(message.getClicks()));
			} else {
				activityMessage.setVisibility(View.VISIBLE);
			}
			
		} else if(message.getState().equals("soft-bounced")){
			
			//orange
			state.setBackgroundResource(R.color.mandrill_medorange);
			stateLayout.setBackgroundResource(R.color.mandrill_darkorange);
			
			details.setVisibility(View.VISIBLE);
			details.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning,0,0,0);
			
		} else if(message.getState().equals("bounced")){
			
			//red
			state.setBackgroundResource(R.color.mandrill_medred);
			stateLayout.setBackgroundResource(R.color.mandrill_darkred);
			
			details.setVisibility(View.VISIBLE);
			details.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert,0,0,0);
			
		} else if(message.getState().equals("rejected")){
			
			//red
			state.setBackgroundResource(R.color.mandrill_medred);
			stateLayout.setBackgroundResource(R.color.mandrill_darkred);
			
			details.setVisibility(View.VISIBLE);
			details.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert,0,0,0);
			
			// The first visit starts a network fetch; after a rotation the kept record is used at
			// once.
			if( reject == null ){			
				//fetch reject detail if not loaded yet
				getRejection();
			} else {
				diagnosis = reject.getDiagnosis();
			}
			
		}
		// Rejected messages skip the "Unknown" fallback, so an empty diagnosis stays blank and the
		// reject fetch can fill it.
		if(TextUtils.isEmpty(diagnosis) && !message.getState().equals("rejected")) diagnosis = "Unknown";
		details.setText(diagnosis);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Dismissing here keeps the progress dialog from outliving the activity's window when it
		// pauses or rotates.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}	
	}

	private void getRejection(){

		String api_key = Util.getStringPref("api_key_key");
		// Kept in a field so both onPause and hideDialogIfLoaded can close it.
		dialog = ProgressDialog.show(MessageActivity.this, null, "Fetching Reject Detail", true);
		MandrillRequest request = new MandrillRequest();
		request.getRejects(api_key, message.getEmail(), new MandrillResponseHandler() {		
			@Override
			public void onSuccess(JSONArray ja) {
				try {
					// Only the first record is used; an empty array leaves the details text as
					// setup set it.
					if(ja.length() > 0){
						reject = new Reject(ja.getJSONObject(0));
						details.setText(reject.getDiagnosis());
					}
				} catch (JSONException e) {
					Log.d("Mandrill" ,e.toString());
				}
				hideDialogIfLoaded();
			}			
			@Override
			public void onFailure(Throwable error) {
				Log.d("Mandrill" ,error.toString());	
				hideDialogIfLoaded();
			}
		});		
	}

	/**
	 * Clears the field only when it actually dismissed a showing dialog.
	 */
	private void hideDialogIfLoaded(){
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.dismiss();
				dialog = null;
			}
		}
	}	

	@Click
	public void emailButton(){
		final CharSequence[] items = { getString(R.string.dialog_copy), getString(R.string.dialog_email)};
		// Built at tap time from the views, so it includes a reject diagnosis that arrived after
		// setup, e.g. "<subject> was Rejected on <send time>".
		final String emailMessage = "\n\nMessage Detail:\n----------\n" + subject.getText() + " was " + state.getText() + " on " + sendTime.getText() + "\n\n Reason:\n----------\n" + details.getText();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_email_title)
		.setCancelable(true)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Index 0 is the copy entry and 1 the email entry, in the order of items.
				switch ( id ){
				case 0:
					ClipboardManager c = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					c.setText(message.getEmail());
					Context context = getApplicationContext();
					CharSequence text = String.format("Copied %s to clipboard", message.getEmail());
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					break;
				case 1:
					// The chooser lets the user pick any app that handles plain-text sends, with
					// the message's address as recipient.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{message.getEmail()});
					intent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
					startActivity(Intent.createChooser(intent, "Send Email"));
					break;
				}
			}
		});
		builder.show();
	}
}
