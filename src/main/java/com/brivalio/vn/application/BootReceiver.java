package com.brivalio.vn.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivalio.vn.activity.SplashActivity;

/*
 * @Description: Starts the app with the device when the settings' auto-start box is ticked
 * */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE).getBoolean("enable_auto_start", true)) {
			Intent splash = new Intent(context, SplashActivity.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(splash);
		}
	}
}
