/*
 * Static helpers shared by the tests, all acting on Robolectric's Android: the application and its
 * default preferences, fake installs through the shadow PackageManager, fake running services
 * through the shadow ActivityManager, the stored exclude list, a short main-looper idle, and a
 * DoReboot run. running replaces the whole service list on each call, so the last call defines
 * what is running.
 */
package com.zaltevel.fastrebootpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sets up installed and running apps on Robolectric's Android, and runs DoReboot to its end. */
final class RunningApps {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM decides the section, so install(..., true) puts an app under the system
        // header.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** One running service for each process name, as ActivityManager.getRunningServices reports them. */
    static void running(String... processes) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String process : processes) {
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.process = process;
            // The component's package is the process name as given, so "com.example.notes:remote"
            // keeps its ":remote" suffix there.
            service.service = new ComponentName(process, process + ".Service");
            services.add(service);
        }
        // setServices replaces any earlier list instead of adding to it.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    static void setExcludeList(String list) {
        // The same file and key EditPreferences stores to, so a test can seed or read the list
        // directly.
        app().getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE)
                .edit().putString("excludelist", list).commit();
    }

    static void idle() {
        // Advances the main looper clock by 100 ms and runs every task due by then, including
        // posts delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts DoReboot with the intent the app handed on and lets its posted work run. */
    static DoReboot reboot(Intent intent) {
        // setup() takes DoReboot through create, start and resume; idle() then runs whatever it
        // posted, such as the report.
        DoReboot run = Robolectric.buildActivity(DoReboot.class, intent).setup().get();
        idle();
        return run;
    }
}
