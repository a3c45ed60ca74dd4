/*
 * Checks that resuming and then pausing a plain Activity, followed by firing the app's pending
 * alarms, uploads an activity event naming the activity class and an application event.
 */
package com.pelrorel.statistics;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.pelrorel.HostDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resumePauseThenSessionExpiryUploadsActivityAndApplicationEvents() throws Exception {
        Application app = HostDevice.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpServer server = StandInServer.start(folder.getRoot());
        try {
            HostDevice.settle(() -> MineAgent.onResume(activity));
            HostDevice.settle(() -> MineAgent.onPause(activity));
            // Firing the alarms takes the place of the session timeout running out; the
            // application event is expected only once the session has ended.
            HostDevice.fireAlarms(app);
        } finally {
            server.stop(0);
        }
        String report = HostDevice.records(folder.getRoot(), "report");
        // The class field holds the full class name, android.app.Activity here, because the test
        // builds the base class itself.
        assertTrue(report, report.contains("\"id\":\"activity\"") && report.contains("\"class\":\"android.app.Activity\""));
        assertTrue(report, report.contains("\"id\":\"application\""));
    }
}
