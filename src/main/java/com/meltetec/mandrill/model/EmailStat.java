/*
 * Holds one period's mail counts (sent, bounces, rejects, complaints, unsubscribes, opens, clicks)
 * and a time, read from a JSON object or set one by one. The time is parsed as GMT text by a
 * formatter shared by all instances. It is shown as an hour or short-date label in the device's
 * default zone.
 */
package com.meltetec.mandrill.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class EmailStat implements Serializable {

	private static final long serialVersionUID = 1668567528162193154L;

	private long sent;

	private long hardBounces;

	private long softBounces;

	private long rejects;

	private long complaints;

	private long unsubs;

	private long opens;

	private long uniqueOpens;

	private long clicks;

	private long uniqueClicks;

	/**
	 * Null when no time was given or the text didn't parse; both label getters then return an
	 * empty string.
	 */
	private Date time;

	// API gives us a GMT time format: "2012-12-11 14:00:00"
	private static SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// WEEK/MONTH format for local display: short date of the current locale
	private static DateFormat displayDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

	// DAY format for local display: "8pm"
	private static SimpleDateFormat displayTimeFormatter = new SimpleDateFormat("ha");

	/**
	 * Every missing counter key reads as 0 through optLong; a null object leaves all counts 0 and
	 * time null.
	 */
	public EmailStat(JSONObject newStatsJson) {

		// Each constructor sets GMT on the shared parser, so setTime(String) reads API times as
		// GMT whatever the default zone is; the static initializer alone would leave it in the
		// default zone.
		parseDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		if (newStatsJson != null) {

			setSent(newStatsJson.optLong("sent"));

			setHardBounces(newStatsJson.optLong("hard_bounces"));

			setSoftBounces(newStatsJson.optLong("soft_bounces"));

			setRejects(newStatsJson.optLong("rejects"));

			setComplaints(newStatsJson.optLong("complaints"));

			setUnsubs(newStatsJson.optLong("unsubs"));

			setOpens(newStatsJson.optLong("opens"));

			setUniqueOpens(newStatsJson.optLong("unique_opens"));

			setClicks(newStatsJson.optLong("clicks"));

			setUniqueClicks(newStatsJson.optLong("unique_clicks"));

			setTime(newStatsJson.optString("time"));

		}

	}

	/**
	 * Starts with all counts 0 and no time; EmailStatSet fills it through the setters and
	 * setTime(String), which relies on the GMT parser set here.
	 */
	public EmailStat() {

		super();
		parseDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
	}

	public long getSent() {

		return sent;

	}

	public void setSent(long sent) {

		this.sent = sent;

	}

	public long getHardBounces() {

		return hardBounces;

	}

	public void setHardBounces(long hardBounces) {

		this.hardBounces = hardBounces;

	}

	public long getSoftBounces() {

		return softBounces;

	}

	public void setSoftBounces(long softBounces) {

		this.softBounces = softBounces;

	}

	public long getRejects() {

		return rejects;

	}

	public void setRejects(long rejects) {

		this.rejects = rejects;

	}

	public long getComplaints() {

		return complaints;

	}

	public void setComplaints(long complaints) {

		this.complaints = complaints;

	}

	public long getUnsubs() {

		return unsubs;

	}

	public void setUnsubs(long unsubs) {

		this.unsubs = unsubs;

	}

	public long getOpens() {

		return opens;

	}

	public void setOpens(long opens) {

		this.opens = opens;

	}

	public long getUniqueOpens() {

		return uniqueOpens;

	}

	public void setUniqueOpens(long uniqueOpens) {

		this.uniqueOpens = uniqueOpens;

	}

	public long getClicks() {

		return clicks;

	}

	public void setClicks(long clicks) {

		this.clicks = clicks;

	}

	public long getUniqueClicks() {

		return uniqueClicks;

	}

	public void setUniqueClicks(long uniqueClicks) {

		this.uniqueClicks = uniqueClicks;

	}

	public static long getSerialversionuid() {

		return serialVersionUID;

	}

	public Date getTime() {

		return time;

	}

	/**
	 * Stores the Date as given, with no zone conversion, unlike setTime(String).
	 */
	public void setTime(Date localTime) {

		this.time = localTime;

	}

	/**
	 * Example: "2012-12-11 14:00:00" becomes the instant 14:00 GMT. Null, or text not in
	 * yyyy-MM-dd HH:mm:ss form, sets time to null instead of throwing.
	 */
	public void setTime(String time) {

		if (time != null) {

			try {

				this.time = parseDateFormatter.parse(time);

			}

			catch (ParseException e) {

				this.time = null;

			}

		}

		else {

			this.time = null;

		}

	}

	/**
	 * Formats time as hour plus AM/PM marker in the default zone; in a GMT+1 zone with an English
	 * locale, 14:00 GMT gives 3PM.
	 */
	public String getTimeLabel() {

		String label = "";

		if (time != null) {

			label = displayTimeFormatter.format(time);

		}

		return label;

	}

	/**
	 * Short locale date of time in the default zone, so a time near midnight GMT can show the
	 * neighbouring day.
	 */
	public String getDateLabel() {

		String label = "";

		if (time != null) {

			label = displayDateFormatter.format(time);

		}

		return label;

	}

}
