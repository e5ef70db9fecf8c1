/*
 * Tests the main screen: the launcher intent resolves to FastRebootPro, the reboot button is
 * captioned, no service is asked for under default settings, menu items 0 and 1 open
 * MainPreferences and Help, and the help text mentions the exclude list. A second test checks that
 * "autoreboot" makes the screen start OnOffService.
 */
package com.zaltevel.fastrebootpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithRebootButtonAndMenus() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FastRebootPro.class.getName(), launch.getComponent().getClassName());
        FastRebootPro main = Robolectric.buildActivity(FastRebootPro.class, launch).setup().get();
        Button button = main.findViewById(R.id.btnRebootNow);
        assertEquals(main.getString(R.string.btnRebootNow), button.getText().toString());
        // No automatic option is on by default, so the screen starts no OnOffService.
        assertNull(shadowOf(main).getNextStartedService());

        main.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(MainPreferences.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(1));
        Intent helpIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), helpIntent.getComponent().getClassName());

        Help help = Robolectric.buildActivity(Help.class, helpIntent).setup().get();
        ViewGroup content = help.findViewById(android.R.id.content);
        // The content frame's first child is the help layout root, whose first child is the text
        // view.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("exclude list"));
    }

    @Test
    public void startsOnOffServiceWhenAutorebootIsOn() {
        // Stored before the activity is built, since the screen reads this option during setup.
        RunningApps.prefs().edit().putBoolean("autoreboot", true).commit();
        ActivityController<FastRebootPro> controller = Robolectric.buildActivity(FastRebootPro.class).setup();
        Intent service = shadowOf(controller.get()).getNextStartedService();
        assertEquals(OnOffService.class.getName(), service.getComponent().getClassName());
    }
}
