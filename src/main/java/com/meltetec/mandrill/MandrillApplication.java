/*
 * Runs once at process start, before any activity, storing the base context in Util for static
 * helpers and loading three sounds into SoundPlaya under ids 1, 2 and 3.
 */
package com.meltetec.mandrill;

import android.app.Application;
import android.util.Log;

import com.meltetec.mandrill.util.SoundPlaya;
import com.meltetec.mandrill.util.Util;

public class MandrillApplication extends Application {

	@Override
	public void onCreate() {

		super.onCreate();
		Log.d("Mandrill","Starting Up...");

		//shared context for utilities
		Util.appContext = getBaseContext();
		
		SoundPlaya.init();
		SoundPlaya.addSound(this, 1, R.raw.click);		
		SoundPlaya.addSound(this, 2, R.raw.swipe);
		SoundPlaya.addSound(this, 3, R.raw.tap_positive);
	}
}
