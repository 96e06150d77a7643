package com.meltetec.mandrill.model;

import org.json.JSONObject;

/**
 * One rejection list entry, built from a rejects/list JSON object.
 */
public class Reject {

	private String diagnosis;

	public Reject(JSONObject rejectJson) {

		diagnosis = rejectJson.optString("detail");

	}

	public String getDiagnosis() {

		return diagnosis;

	}

}
