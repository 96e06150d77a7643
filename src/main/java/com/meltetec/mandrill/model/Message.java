package com.meltetec.mandrill.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * One sent message, built from a messages/search JSON object.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 3124866017651934427L;

	private long ts;

	private String sender;

	private String subject;

	private String email;

	private String state;

	private String diag;

	private int opens;

	private int clicks;

	public Message(JSONObject messageJson) {

		ts = messageJson.optLong("ts");
		sender = messageJson.optString("sender");
		subject = messageJson.optString("subject");
		email = messageJson.optString("email");
		state = messageJson.optString("state");
		// Only bounces carry the SMTP diagnostic.
		diag = messageJson.optString("diag", null);
		opens = messageJson.optInt("opens");
		clicks = messageJson.optInt("clicks");

	}

	/**
	 * The send time ("ts", seconds since the epoch) as the local date and time.
	 */
	public String getFriendlyDate() {

		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ts * 1000));

	}

	public String getSender() {

		return sender;

	}

	public String getSubject() {

		return subject;

	}

	public String getEmail() {

		return email;

	}

	public String getState() {

		return state;

	}

	public String getDiag() {

		return diag;

	}

	public int getOpens() {

		return opens;

	}

	public int getClicks() {

		return clicks;

	}

}
