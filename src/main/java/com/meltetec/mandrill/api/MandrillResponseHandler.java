package com.meltetec.mandrill.api;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a response body off the main thread. It then calls the onSuccess overload that matches
 * the top-level JSON type. Subclasses override only the callbacks they need.
 */
public class MandrillResponseHandler extends AsyncTask<String, Void, Object> {

	@Override
	protected Object doInBackground(String... jsonToParse) {
		try {
			return new JSONTokener(jsonToParse[0]).nextValue();
		} catch (JSONException e) {
			// The exception is returned rather than thrown, so onPostExecute can report it on the
			// UI thread.
			return e;
		}
	}
	
	@Override
	protected void onPostExecute(Object jsonObj) {
		// A top-level string, number, boolean or null triggers no callback at all.
		if (jsonObj instanceof JSONException) {
			this.onFailure((Throwable) jsonObj);
		}
		else if (jsonObj instanceof JSONObject) {
			this.onSuccess((JSONObject) jsonObj);
		}
		else if (jsonObj instanceof JSONArray) {
			this.onSuccess((JSONArray) jsonObj);
		}
	}
	
	/**
	 * Fired when the request is completed successfully
	 * The type of the response is JSONObject
	 */
	public void onSuccess(JSONObject response) {
		
	}

	/**
	 * Fired when the request is completed successfully
	 * The type of the response is JSONArray
	 */
	public void onSuccess(JSONArray response) {
		
	}

	/**
	 * Fired when the request cannot be completed due to errors
	 */
	public void onFailure(Throwable ex) {
		
	}
}
