/*
 * Tests one reboot run end to end: the button run with an exclude list, empty entries in that
 * list, the dialog-style report in NotificationPopup, and the one-click option. Before each test
 * three third-party apps are installed; Notes runs in two processes, its main one and ":remote",
 * and this app's own process is running too.
 */
package com.zaltevel.fastrebootpro;

import static com.zaltevel.fastrebootpro.RunningApps.app;
import static com.zaltevel.fastrebootpro.RunningApps.install;
import static com.zaltevel.fastrebootpro.RunningApps.prefs;
import static com.zaltevel.fastrebootpro.RunningApps.reboot;
import static com.zaltevel.fastrebootpro.RunningApps.running;
import static com.zaltevel.fastrebootpro.RunningApps.setExcludeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RebootRunTest {

    @Before
    public void runningApps() {
        install("com.example.notes", "Notes", false);
        install("com.example.keep", "Keep", false);
        install("com.seb.SLWP", "Wallpaper", false);
        running("com.example.notes", "com.example.keep", "com.seb.SLWP", "com.example.notes:remote",
                "com.zaltevel.fastrebootpro");
    }

    @Test
    public void buttonRunRestartsAppsNotSkippedThenMainScreenCloses() {
        // The stored list uses brackets with comma-separated entries; only Keep is excluded here.
        setExcludeList("[com.example.keep]");
        FastRebootPro main = Robolectric.setupActivity(FastRebootPro.class);
        main.findViewById(R.id.btnRebootNow).performClick();
        // DoReboot is started for a result; the main screen closes when that result arrives.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DoReboot.class.getName(), started.intent.getComponent().getClassName());

        DoReboot run = reboot(started.intent);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast begins with the memory message and a 0 MB figure, then lists each restarted
        // app as "- label".
        assertTrue(toast, toast.startsWith(main.getString(R.string.toastMemoryMessage) + " 0 MB"));
        assertTrue(toast, toast.endsWith("- Notes\n"));
        // Keep is excluded, and Wallpaper and this app are left out of the report as well.
        assertFalse(toast, toast.contains("Keep") || toast.contains("Wallpaper") || toast.contains("Reboot apps"));
        assertTrue(run.isFinishing());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyEntriesInTheExcludeListExcludeNothing() {
        // Holds an empty entry and a one-character "." entry beside Keep; neither stops Notes from
        // being restarted, while Keep stays excluded.
        setExcludeList("[, com.example.keep,.]");
        reboot(new Intent(app(), DoReboot.class));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("- Notes"));
        assertFalse(toast, toast.contains("Keep"));
    }

    @Test
    public void dialogReportOpensPopupThatItsButtonCloses() {
        // An empty list excludes nothing, so Keep and Notes both appear in the report.
        setExcludeList("[]");
        // The "dialog" option makes DoReboot report in NotificationPopup instead of a toast.
        prefs().edit().putString("messageDisplayOptions", "dialog").commit();
        DoReboot run = reboot(new Intent(app(), DoReboot.class));
        Intent popupIntent = shadowOf(run).getNextStartedActivity();
        assertEquals(NotificationPopup.class.getName(), popupIntent.getComponent().getClassName());

        NotificationPopup popup = Robolectric.buildActivity(NotificationPopup.class, popupIntent).setup().get();
        assertEquals(run.getString(R.string.persistenRebootNotificationTitle), popup.getTitle().toString());
        String body = ((TextView) popup.findViewById(R.id.popupBody)).getText().toString();
        assertTrue(body, body.endsWith("- Keep\n- Notes\n"));
        Button button = popup.findViewById(R.id.popupButton);
        assertEquals(run.getString(R.string.persistenRebootNotificationButton), button.getText().toString());
        button.performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void oneClickStartsRunAtOnce() {
        prefs().edit().putBoolean("oneClickFeatureActivated", true).commit();
        FastRebootPro main = Robolectric.setupActivity(FastRebootPro.class);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DoReboot.class.getName(), started.intent.getComponent().getClassName());
        // assertEquals on the whole flag set means NO_ANIMATION is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.intent.getFlags());
    }

    @Test
    public void oneClickStartsNoSecondRunWhenScreenIsRecreated() {
        prefs().edit().putBoolean("oneClickFeatureActivated", true).commit();
        ActivityController<FastRebootPro> main = Robolectric.buildActivity(FastRebootPro.class).setup();
        // Consumes the first run's request, so the null below can only mean recreation started no
        // second run.
        shadowOf(main.get()).getNextStartedActivityForResult();
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }
}
