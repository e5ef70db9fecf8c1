/*
 * On each broadcast it receives, it restores the app's background pieces from the default
 * preferences. It starts OnOffService if either on/off auto-reboot option is set, re-arms or
 * cancels the interval alarm through AutorebootPreferences, and starts NotificationService in
 * foreground mode when the status bar shortcut option is on.
 */
package com.zaltevel.fastrebootpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootIntentReceiver extends BroadcastReceiver  {
	private static final String TAG = "FRP_BootIntentReceiver";	
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean autoReboot = prefs.getBoolean("autoreboot", false);
	    boolean autoReboot_off = prefs.getBoolean("autoreboot_off", false);
	    if (autoReboot || autoReboot_off) {
	    	Intent onOffIntent = new Intent(context, OnOffService.class);
			context.startService(onOffIntent);
	    }
	    boolean autoIntervalRebootEnabled = prefs.getBoolean("autoreboot_interval_enabled", false);
	    // When the option is off the alarm is cancelled, so an alarm set under an earlier setting
	    // is not left in place.
	    if (autoIntervalRebootEnabled) {
	    	int interval = AutorebootPreferences.getCurrentInterval(context);
            AutorebootPreferences.setAlarm(context, interval);        
            Log.i(TAG, "Alarm set!");
	    } else {
	    	AutorebootPreferences.cancelAlarm(context);
            Log.i(TAG, "Alarm cancelled!");
	    }
	    boolean statusbarShortcut = prefs.getBoolean("statusbar_shortcut", false);
	    if (statusbarShortcut) {
	    	Intent notificationIntent = new Intent(context, NotificationService.class);
            notificationIntent.setAction("com.zaltevel.fastrebootpro.INTENT_ACTION_FOREGROUND");
            context.startService(notificationIntent);
	    }
	}
}
