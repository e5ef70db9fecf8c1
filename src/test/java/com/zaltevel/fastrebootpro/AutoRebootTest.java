/*
 * Robolectric tests of the automatic reboot paths: screen off and screen on runs raised by
 * OnOffService, the interval alarm set from AutorebootPreferences, and the boot broadcast that
 * restores services and the alarm. The helpers store preferences, read the shadow AlarmManager,
 * send a screen broadcast and return the activity it started, then RunningApps.reboot plays the
 * run to its end. After each test the service is destroyed and the static running flag is reset,
 * so state does not carry over to the next test.
 */
package com.zaltevel.fastrebootpro;

import static com.zaltevel.fastrebootpro.RunningApps.app;
import static com.zaltevel.fastrebootpro.RunningApps.idle;
import static com.zaltevel.fastrebootpro.RunningApps.prefs;
import static com.zaltevel.fastrebootpro.RunningApps.reboot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoRebootTest {
    private ServiceController<OnOffService> onOff;

    @After
    public void stopService() {
        if (onOff != null) {
            // Destroying the service unregisters its screen receiver, so later tests' broadcasts
            // are not seen by a stale instance.
            onOff.destroy();
        }
        // The flag is static, so it is reset even when a test never built a service.
        OnOffService.serviceRunning = false;
    }

    private static void set(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the next step reads it.
        prefs().edit().putBoolean(key, value).commit();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Opens the main screen, which starts OnOffService, and runs the service it asked for. */
    private void startOnOffService() {
        // With an automatic option on, the main screen asks for OnOffService; Robolectric only
        // records that request, so the service is built here from the recorded intent.
        FastRebootPro main = Robolectric.setupActivity(FastRebootPro.class);
        Intent service = shadowOf(main).getNextStartedService();
        // Flags 0 and start id 1 stand for an ordinary first start request.
        onOff = Robolectric.buildService(OnOffService.class, service).create().startCommand(0, 1);
    }

    private static Intent screen(String action) {
        // Delivery happens on the main looper, so idle() must run before the receiver has acted;
        // the result is null when no activity was started.
        app().sendBroadcast(new Intent(action));
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Vibrator vibrator() {
        return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Screen off with "autoreboot_off" set must start DoReboot in a new task with the screen-off
     * extra; after the run the done toast shows, the vibrator runs, and both markers are cleared.
     */
    @Test
    public void screenOffRunShowsShortToastAndVibrates() {
        set("autoreboot_off", true);
        set("vibrateonautoreboot_off", true);
        startOnOffService();
        Intent run = screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(run.getBooleanExtra(DoReboot.EXTRA_AUTOREBOOT_ON_OFF, false));
        assertTrue((run.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        reboot(run);
        assertEquals(app().getString(R.string.toastRebootPerformedMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertFalse(OnOffService.autoRebooted || OnOffService.autoRebootedOnOff);
    }

    /**
     * Only "autoreboot" is on, so screen off starts nothing, while screen on starts a run; the
     * screen-off vibrate option is also set, yet this run does not vibrate.
     */
    @Test
    public void screenOnRunsOnlyWithItsOptionAndDoesNotVibrate() {
        set("autoreboot", true);
        set("vibrateonautoreboot_off", true);
        startOnOffService();
        assertNull("screen off is off", screen(Intent.ACTION_SCREEN_OFF));

        Intent run = screen(Intent.ACTION_SCREEN_ON);
        assertTrue(run.getBooleanExtra(DoReboot.EXTRA_AUTOREBOOT_ON_ON, false));
        reboot(run);
        assertEquals(app().getString(R.string.toastRebootPerformedMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void intervalAlarmFollowsSettingAndStartsTimedRun() throws Exception {
        // An interval of "4" should give a period of 4 * INTERVAL_HOUR = 14,400,000 ms.
        prefs().edit()
                .putString("autoreboot_interval", "4")
                .putString("timedRebootMessageDisplayOptions", "memorymessage").commit();
        AutorebootPreferences screen = Robolectric.setupActivity(AutorebootPreferences.class);
        long before = SystemClock.elapsedRealtime();
        SettingsTest.tap(screen, R.string.prefIntervalEnabledTitle);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(4 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // setAlarm triggers at now + interval, so trigger minus period gives the moment the alarm
        // was set, which must lie between the readings taken around the tap.
        long setAt = alarm.getTriggerAtMs() - alarm.getIntervalMs();
        assertTrue("one interval from now", before <= setAt && setAt <= SystemClock.elapsedRealtime());

        // Sending the PendingIntent stands in for the alarm going off, starting DoReboot with the
        // interval extra.
        alarm.operation.send();
        Intent run = shadowOf(app()).getNextStartedActivity();
        assertTrue(run.getBooleanExtra(DoReboot.EXTRA_AUTOREBOOT_INTERVAL, false));
        reboot(run);
        assertEquals(app().getString(R.string.toastRebootPerformedMessage), ShadowToast.getTextOfLatestToast());

        // The second tap turns the interval off: the alarm is cancelled, which matches because the
        // PendingIntent has the same request code and target, and with no screen option on the
        // service is stopped.
        SettingsTest.tap(screen, R.string.prefIntervalEnabledTitle);
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(OnOffService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        // Turning on the screen-off option makes the listener start OnOffService again.
        SettingsTest.tap(screen, R.string.prefAutorebootOffTitle);
        assertEquals(OnOffService.class.getName(),
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A boot with all three options on must start OnOffService, then NotificationService with
     * ACTION_FOREGROUND, and set the alarm at the 24-hour default, as no interval string is
     * stored: 24 * 3,600,000 = 86,400,000 ms.
     */
    @Test
    public void bootRestoresServicesAndAlarmOrCancelsIt() {
        set("autoreboot", true);
        set("autoreboot_interval_enabled", true);
        set("statusbar_shortcut", true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(OnOffService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Intent shortcut = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(NotificationService.ACTION_FOREGROUND, shortcut.getAction());
        assertEquals(24 * AlarmManager.INTERVAL_HOUR, alarms().getNextScheduledAlarm().getIntervalMs());

        set("autoreboot", false);
        set("autoreboot_interval_enabled", false);
        set("statusbar_shortcut", false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With the options cleared, a second boot must cancel the alarm set by the first and start
        // no service.
        assertNull(alarms().getNextScheduledAlarm());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
