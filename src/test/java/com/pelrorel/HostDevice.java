package com.pelrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrorel.example.ExampleHostActivity;
import com.pelrorel.statistics.AlarmService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The device's part for the tests and the start: install, background threads, services and alarms. */
public class HostDevice {
    public static final String CHANNEL = "demo";

    /** What installing a host app gives: the manifest's permissions, its dx_channel meta-data, a launcher activity. */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Bundle meta = new Bundle();
        meta.putString("dx_channel", "DX_CHANNEL:" + CHANNEL);
        info.applicationInfo.metaData = meta;
        ComponentName launcher = new ComponentName(app, ExampleHostActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // the device's own id and its SIM
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        return app;
    }

    /** Runs the action, then waits until the threads it started (and theirs) have ended. */
    public static void settle(Runnable action) {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        long end = System.currentTimeMillis() + 20000;
        boolean running = true;
        while (running && System.currentTimeMillis() < end) {
            running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && !t.isDaemon() && t.isAlive()) {
                    running = true;
                }
            }
            Thread.yield();
        }
    }

    /** Starts each service that was asked for, as Android would. */
    public static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    public static void runService(Intent intent) {
        settle(() -> Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1));
    }

    /** Fires every alarm armed now, as though its time had come. */
    public static void fireAlarms(Application app) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(am).getScheduledAlarms())) {
            if (alarm.interval == 0) {
                am.cancel(alarm.operation);
            }
            try {
                alarm.operation.send();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        runStartedServices(app);
    }

    /** The view a notification shows, laid out as the status bar would. */
    public static View contentOf(Notification notification) {
        Context context = RuntimeEnvironment.getApplication();
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    /** What the stand-in server recorded of one kind (userinfo, login, report), a request a line. */
    public static String records(java.io.File dataDir, String kind) throws java.io.IOException {
        java.io.File log = new java.io.File(dataDir, "records/" + kind + ".log");
        return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }
}
