/*
 * Holds an account's username, reputation, hourly quota, backlog and three EmailStat periods, read
 * from one JSON object. Because EmailStat is also Serializable, the whole object can be serialized
 * with its stats.
 */
package com.meltetec.mandrill.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AccountInfo implements Serializable {

	private static final long serialVersionUID = -5453604457870890909L;

	private String username;

	private int reputation;

	private int hourlyQuota;

	private int backlog;

	private EmailStat todayStats;

	private EmailStat weeklyStats;

	private EmailStat monthlyStats;

	/**
	 * Missing keys don't throw: optString gives a default string and optInt gives 0, so a partial
	 * object still builds.
	 */
	public AccountInfo(JSONObject newAccountInfoJson) {

		// A null object leaves username and all three stats null and every number 0.
		if (newAccountInfoJson != null) {

			setUsername(newAccountInfoJson.optString("username"));

			setReputation(newAccountInfoJson.optInt("reputation"));

			setHourlyQuota(newAccountInfoJson.optInt("hourly_quota"));

			setBacklog(newAccountInfoJson.optInt("backlog"));

			JSONObject stats = newAccountInfoJson.optJSONObject("stats");

			// Without a "stats" object the three periods stay null, so callers must check them.
			// With it, a missing period still gets an EmailStat built from null, which holds zero
			// counts and a null time.
			if (stats != null) {

				setTodayStats(new EmailStat(stats.optJSONObject("today")));

				setWeeklyStats(new EmailStat(stats.optJSONObject("last_7_days")));

				setMonthlyStats(new EmailStat(stats.optJSONObject("last_30_days")));

			}

		}

	}

	public String getUsername() {

		return username;

	}

	public void setUsername(String username) {

		this.username = username;

	}

	public int getReputation() {

		return reputation;

	}

	public void setReputation(int reputation) {

		this.reputation = reputation;

	}

	public int getHourlyQuota() {

		return hourlyQuota;

	}

	public void setHourlyQuota(int hourlyQuota) {

		this.hourlyQuota = hourlyQuota;

	}

	public int getBacklog() {

		return backlog;

	}

	public void setBacklog(int backlog) {

		this.backlog = backlog;

	}

	public EmailStat getTodayStats() {

		return todayStats;

	}

	public void setTodayStats(EmailStat todayStats) {

		this.todayStats = todayStats;

	}

	public EmailStat getWeeklyStats() {

		return weeklyStats;

	}

	public void setWeeklyStats(EmailStat weeklyStats) {

		this.weeklyStats = weeklyStats;

	}

	public EmailStat getMonthlyStats() {

		return monthlyStats;

	}

	public void setMonthlyStats(EmailStat monthlyStats) {

		this.monthlyStats = monthlyStats;

	}

}
