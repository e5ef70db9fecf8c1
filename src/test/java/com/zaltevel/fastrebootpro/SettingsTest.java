/*
 * Robolectric tests for the main settings screen and for the status-bar shortcut that starts a
 * manual run. Tests drive the screen the way a user would: tap() finds a list row by its title and
 * clicks it, and the shadow then reports which activity or service that click started or stopped.
 * The last test builds the shortcut service directly, follows its notification's intent into a
 * run, and checks the toast that run shows.
 */
package com.zaltevel.fastrebootpro;

import static com.zaltevel.fastrebootpro.RunningApps.app;
import static com.zaltevel.fastrebootpro.RunningApps.install;
import static com.zaltevel.fastrebootpro.RunningApps.reboot;
import static com.zaltevel.fastrebootpro.RunningApps.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the settings row with this title, as a person does on the screen. */
    static void tap(PreferenceActivity screen, int titleId) {
        // The title is resolved from the resource so the match follows the string the screen
        // shows.
        String title = screen.getString(titleId);
        ListView listView = screen.getListView();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null title into the text "null" instead of throwing, so rows
            // without a title are simply skipped.
            if (title.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                // Only the first row with a matching title is clicked; the view is null and the
                // row id is the position.
                listView.performItemClick(null, i, i);
                return;
            }
        }
        // No matching row fails the test and names the missing title.
        throw new AssertionError("no row " + title);
    }

    private static String nextStartedActivity(PreferenceActivity screen) {
        // Each call takes the next recorded start, so the second check after two taps sees the
        // second activity.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void holdsPreferencesAndOpensExcludeListAndAutoreboot() {
        MainPreferences screen = Robolectric.setupActivity(MainPreferences.class);
        assertNotNull(screen.findPreference("oneClickFeatureActivated"));
        assertNotNull(screen.findPreference("messageDisplayOptions"));

        tap(screen, R.string.excludeListTitle);
        assertEquals(EditPreferences.class.getName(), nextStartedActivity(screen));
        tap(screen, R.string.autorebootTitle);
        assertEquals(AutorebootPreferences.class.getName(), nextStartedActivity(screen));
    }

    @Test
    public void statusbarShortcutStartsAndStopsNotificationService() {
        MainPreferences screen = Robolectric.setupActivity(MainPreferences.class);
        tap(screen, R.string.prefStatusbarShortcutTitle);
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.zaltevel.fastrebootpro.INTENT_ACTION_FOREGROUND", started.getAction());

        // A second tap on the same row toggles the shortcut off, which must stop the service.
        tap(screen, R.string.prefStatusbarShortcutTitle);
        assertEquals(NotificationService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shortcutNotificationStartsAManualRun() {
        install("com.example.notes", "Notes", false);
        running("com.example.notes");
        // An alarm is set first so that the shortcut's intent can be told apart from the alarm's.
        AutorebootPreferences.setAlarm(app(), 1);
        Intent start = new Intent(app(), NotificationService.class).setAction(NotificationService.ACTION_FOREGROUND);
        ServiceController<NotificationService> controller =
                Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The saved intent is the one wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DoReboot.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(DoReboot.EXTRA_STATUSBAR_SHORTCUT, false));
        assertFalse("kept apart from the alarm's intent", tap.hasExtra(DoReboot.EXTRA_AUTOREBOOT_INTERVAL));
        // Starting an activity from outside an activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        reboot(tap);
        // The toast must list the app installed above by its label.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("- Notes\n"));

        controller.destroy();
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
    }
}
