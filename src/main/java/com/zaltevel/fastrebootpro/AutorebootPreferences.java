package com.zaltevel.fastrebootpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The automatic-reboot settings (res/xml/autoreboot_preferences.xml). When one of them changes,
 * the interval alarm and OnOffService follow. The static members set and cancel the alarm for
 * BootIntentReceiver too.
 */
public class AutorebootPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Hours; the same default as "autoreboot_interval" in autoreboot_preferences.xml. */
    private static final String DEFAULT_INTERVAL = "24";
    /** Kept apart from the status bar shortcut's request code, so the two PendingIntents differ. */
    private static final int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.autoreboot_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (prefs.getBoolean("autoreboot_interval_enabled", false)) {
            setAlarm(this, getCurrentInterval(this));
        } else {
            cancelAlarm(this);
        }
        Intent onOffIntent = new Intent(this, OnOffService.class);
        if (prefs.getBoolean("autoreboot", false) || prefs.getBoolean("autoreboot_off", false)) {
            startService(onOffIntent);
        } else {
            stopService(onOffIntent);
        }
    }

    /** The chosen interval in hours. */
    public static int getCurrentInterval(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString("autoreboot_interval", DEFAULT_INTERVAL));
    }

    /** A repeating alarm that first goes off one interval from now, then every interval. */
    public static void setAlarm(Context context, int hours) {
        long interval = hours * AlarmManager.INTERVAL_HOUR;
        getAlarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, getRebootIntent(context));
    }

    public static void cancelAlarm(Context context) {
        getAlarmManager(context).cancel(getRebootIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getRebootIntent(Context context) {
        Intent rebootIntent = new Intent(context, DoReboot.class);
        rebootIntent.putExtra(DoReboot.EXTRA_AUTOREBOOT_INTERVAL, true);
        rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, REQUEST_CODE, rebootIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
