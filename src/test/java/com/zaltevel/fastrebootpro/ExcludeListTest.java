/*
 * Tests the exclude-list screen, EditPreferences: running apps grouped under third-party and
 * system headers, toggling exclusion by tapping a row or its checkbox, storage under "excludelist"
 * in "myCustomSharedPrefs", DoReboot skipping an excluded app, and the explanation dialog shown on
 * opening until the list changes. Each test starts with one third-party app and one system app
 * running, plus this app's own process.
 */
package com.zaltevel.fastrebootpro;

import static com.zaltevel.fastrebootpro.RunningApps.app;
import static com.zaltevel.fastrebootpro.RunningApps.idle;
import static com.zaltevel.fastrebootpro.RunningApps.install;
import static com.zaltevel.fastrebootpro.RunningApps.reboot;
import static com.zaltevel.fastrebootpro.RunningApps.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExcludeListTest {

    @Before
    public void runningApps() {
        install("com.example.notes", "Notes", false);
        install("com.android.phone", "Phone", true);
        // This app's own process is running as well, yet the expected rows list only Notes and
        // Phone.
        running("com.example.notes", "com.android.phone", "com.zaltevel.fastrebootpro");
    }

    /** Opens the screen as the settings do; the window gets focus once the explanation is closed. */
    private EditPreferences open() {
        // setup() runs the lifecycle to resume; idle() then lets posted work such as the
        // explanation dialog appear.
        ActivityController<EditPreferences> controller = Robolectric.buildActivity(EditPreferences.class).setup();
        idle();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is not shown on every opening, so it is closed only when present and showing.
        if (explanation != null && explanation.isShowing()) {
            explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static ListView list(EditPreferences screen) {
        return screen.findViewById(android.R.id.list);
    }

    /** The header captions and row titles the list shows, in order. */
    private static List<String> rows(EditPreferences screen) {
        ListView listView = list(screen);
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, listView);
            // Header rows are not enabled and keep their caption in header_view_title; app rows
            // use text1, which shows an excluded app in brackets, as "[Notes]".
            TextView title = view.findViewById(adapter.isEnabled(i) ? R.id.text1 : R.id.header_view_title);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    private static View row(EditPreferences screen, int position) {
        ListView listView = list(screen);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String excludeList() {
        // Returns "" when nothing has been stored yet.
        return app().getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE).getString("excludelist", "");
    }

    @Test
    public void listsRunningAppsUnderTheirHeadersAndRefreshes() {
        EditPreferences screen = open();
        // Positions 0 and 2 are headers, 1 is Notes and 3 is Phone, as the later taps rely on.
        assertEquals(Arrays.asList("Third-party apps", "Notes", "System apps", "Phone"), rows(screen));

        install("com.example.mail", "Mail", false);
        running("com.example.notes", "com.example.mail", "com.android.phone");
        // Menu item 0 reloads the list, so Mail, installed and running only now, appears; it is
        // listed before Notes.
        screen.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(Arrays.asList("Third-party apps", "Mail", "Notes", "System apps", "Phone"), rows(screen));

        // The home item closes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapTogglesExclusionInEitherSectionAndRebootSkipsIt() {
        EditPreferences screen = open();
        row(screen, 1).performClick();
        // Clicking a row and clicking its checkbox both toggle exclusion; both sections are
        // checked here.
        row(screen, 3).findViewById(R.id.checkbox1).performClick();
        assertEquals(Arrays.asList("Third-party apps", "[Notes]", "System apps", "[Phone]"), rows(screen));
        View notes = row(screen, 1);
        assertTrue(((CheckBox) notes.findViewById(R.id.checkbox1)).isChecked());
        TextView excluded = notes.findViewById(R.id.text2);
        assertEquals(View.VISIBLE, excluded.getVisibility());
        assertEquals(screen.getString(R.string.processExcluded), excluded.getText().toString());
        // The stored list is the failure message, so a failed check shows what was written.
        assertTrue(excludeList(), excludeList().contains("com.example.notes"));
        assertTrue(excludeList(), excludeList().contains("com.android.phone"));
        // com.seb.SLWP was never tapped, so it comes from entries the stored list already holds.
        assertTrue("the default entries stay", excludeList().contains("com.seb.SLWP"));

        // A run started with a plain intent must leave excluded Notes out of its toast.
        reboot(new Intent(app(), DoReboot.class));
        assertFalse(ShadowToast.getTextOfLatestToast().contains("Notes"));

        // A second tap removes the exclusion: the title loses its brackets, the checkbox clears,
        // the note is hidden and the package leaves storage.
        row(screen, 3).performClick();
        assertEquals("Phone", rows(screen).get(3));
        assertFalse(((CheckBox) row(screen, 3).findViewById(R.id.checkbox1)).isChecked());
        assertEquals(View.GONE, row(screen, 3).findViewById(R.id.text2).getVisibility());
        assertFalse(excludeList(), excludeList().contains("com.android.phone"));
    }

    /**
     * Opening shows the explanation; while the list is unchanged each opening shows a new dialog,
     * and after one change a further opening shows none, so the latest dialog stays the second.
     */
    @Test
    public void explanationShowsUntilTheListIsChanged() {
        EditPreferences screen = open();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("its button closed it", first.isShowing());
        assertEquals(screen.getString(R.string.explanationBody),
                ((TextView) first.findViewById(android.R.id.message)).getText().toString());

        open();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame("shown again while the list is unchanged", first, second);

        row(screen, 1).performClick();
        open();
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }
}
