/*
 * Shows the settings from preferences.xml and listens for preference changes only while on screen,
 * registering in onResume and unregistering in onPause. A change to "statusbar_shortcut" starts
 * NotificationService with ACTION_FOREGROUND when the box is ticked and stops it when cleared;
 * every other key is ignored here.
 */
package com.zaltevel.fastrebootpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (res/xml/preferences.xml). It also opens the exclude list and the
 * automatic-reboot settings, and starts or stops the status bar shortcut as its option changes.
 */
public class MainPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener exists only between onResume and onPause, so a change made while this
        // screen is paused does not reach it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("statusbar_shortcut".equals(key)) {
            Intent notificationIntent = new Intent(this, NotificationService.class);
            if (prefs.getBoolean(key, false)) {
                // NotificationService posts its notification only when the start intent carries
                // this action; a plain start would show nothing.
                notificationIntent.setAction(NotificationService.ACTION_FOREGROUND);
                startService(notificationIntent);
            } else {
                // Stopping the service runs its onDestroy, which calls stopForeground(true) and so
                // removes the notification.
                stopService(notificationIntent);
            }
        }
    }
}
