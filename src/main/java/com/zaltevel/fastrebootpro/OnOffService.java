/*
 * Registers a screen off/on receiver in onCreate and removes it in onDestroy, so events are caught
 * only while the service exists. Each broadcast reads the default preferences afresh, sets the
 * static markers and launches DoReboot with an extra naming the event. serviceRunning mirrors the
 * same lifetime, true from onCreate to onDestroy. START_STICKY lets the system recreate the
 * service after it is killed, and recreation passes through onCreate again, which restores the
 * receiver.
 */
package com.zaltevel.fastrebootpro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Watches the screen going off and on (broadcasts that only a receiver registered at run time
 * gets) and starts an automatic reboot run when "autoreboot_off" or "autoreboot" asks for it.
 * The static markers tell DoReboot that its run is automatic; DoReboot clears them.
 */
public class OnOffService extends Service {
    /**
     * Static, so it belongs to the process rather than to one instance; onCreate sets it and
     * onDestroy clears it.
     */
    public static boolean serviceRunning = false;
    /**
     * Set for either screen event; autoRebootedOnOff below is set only for screen off, so the pair
     * tells the two kinds of run apart.
     */
    public static boolean autoRebooted = false;
    public static boolean autoRebootedOnOff = false;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String action = intent.getAction();
            // Preferences are read on every broadcast, so ticking or clearing an option takes
            // effect without restarting the service.
            if (Intent.ACTION_SCREEN_OFF.equals(action) && prefs.getBoolean("autoreboot_off", false)) {
                autoRebooted = true;
                autoRebootedOnOff = true;
                startReboot(DoReboot.EXTRA_AUTOREBOOT_ON_OFF);
            } else if (Intent.ACTION_SCREEN_ON.equals(action) && prefs.getBoolean("autoreboot", false)) {
                autoRebooted = true;
                startReboot(DoReboot.EXTRA_AUTOREBOOT_ON_ON);
            }
        }
    };

    private void startReboot(String extra) {
        Intent rebootIntent = new Intent(this, DoReboot.class);
        rebootIntent.putExtra(extra, true);
        // The context here is a Service, not an Activity, so starting an activity needs a new
        // task.
        rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(rebootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registering in onCreate rather than onStartCommand means repeated start requests do not
        // register the receiver twice.
        registerReceiver(screenReceiver, filter);
        serviceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is not read; every start after the first only keeps the service running.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; each created instance registers once and
        // unregisters once.
        unregisterReceiver(screenReceiver);
        serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
