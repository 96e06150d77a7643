/*
 * Same pause check as BaseActivity, for FragmentActivity screens: after the base onPause, prompts
 * when both Util checks are true.
 */
package com.meltetec.mandrill.base;

import android.support.v4.app.FragmentActivity;

import com.meltetec.mandrill.util.Util;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onPause() {
		super.onPause();

		if (Util.applicationWillEnterBackground()) {
			if (Util.isPasswordEnabled()) {
				Util.promptForPassword(this);
			}
		}
	}
}
