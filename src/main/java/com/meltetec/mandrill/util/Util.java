package com.meltetec.mandrill.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.meltetec.mandrill.LoginActivity;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Shared helpers: preferences, the passcode, alerts and number formats.
 */
public class Util {

	/** Set by MandrillApplication at start up. */
	public static Context appContext;

	/** Grouped whole numbers: 1234 gives "1,234". */
	public static final DecimalFormat commaFormatter = new DecimalFormat("#,##0");

	/** A fraction as a percentage: 0.9 gives "90%". */
	public static final DecimalFormat percentFormatter = new DecimalFormat("0%");

	public static String getStringPref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(appContext).getString(key, null);
	}

	public static void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(key, value).commit();
	}

	public static void removePref(String key) {
		PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove(key).commit();
	}

	public static boolean isPasswordEnabled() {
		return getStringPref("passcode_key") != null;
	}

	public static boolean passwordMatches(String password) {
		return password != null && password.equals(getStringPref("passcode_key"));
	}

	public static void showAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * True when the task on top no longer shows one of this app's screens, that is when the app as
	 * a whole leaves the foreground rather than moving between its own screens.
	 */
	public static boolean applicationWillEnterBackground() {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			return topActivity != null && !topActivity.getPackageName().equals(appContext.getPackageName());
		}
		return false;
	}

	/** Brings up the login screen, which asks for the passcode while one is stored. */
	public static void promptForPassword(Activity activity) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}
}
