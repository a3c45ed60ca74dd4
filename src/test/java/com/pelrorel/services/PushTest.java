package com.pelrorel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.HostDevice;
import com.pelrorel.example.ExampleHostActivity;
import com.pelrorel.statistics.AlarmService;
import com.pelrorel.utils.MResource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ACTION_PUSH = "com.pelrorel.services.AlarmService";
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Application app;
    private File queue;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(folder.getRoot());
        app = HostDevice.install();
        queue = new File(folder.getRoot(), "push/com.pelrorel");
        queue.mkdirs();
        File icon = new File(folder.getRoot(), "files/icon.png");
        icon.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/drawable/push_icon.png").toPath(), icon.toPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void queue(String name, String type, String icon) throws Exception {
        Files.writeString(new File(queue, name + ".json").toPath(), "{\"type\":\"" + type + "\",\"title\":\"T-" + type
                + "\",\"content\":\"C-" + type + "\",\"iconLink\":\"http://push.api.example:28472/files/" + icon
                + "\",\"websiteLink\":\"http://push.api.example:28472/files/page.html\",\"nextPush\":2}");
    }

    private Notification pushAndGetNotification() {
        HostDevice.runService(new Intent(ACTION_PUSH).setClass(app, AlarmService.class));
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private int iconCentre(View view) {
        ImageView icon = view.findViewById(MResource.getId(app, "largeIcon"));
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24);
    }

    @Test
    public void websitePushBecomesNotificationWithItsLinkAndRearmsAtNextPush() throws Exception {
        queue("1", "websiteMode", "icon.png");
        long before = System.currentTimeMillis();
        Notification n = pushAndGetNotification();

        assertEquals("C-websiteMode", n.tickerText);
        View view = HostDevice.contentOf(n);
        assertEquals("T-websiteMode", ((TextView) view.findViewById(MResource.getId(app, "title"))).getText().toString());
        assertEquals("C-websiteMode", ((TextView) view.findViewById(MResource.getId(app, "content"))).getText().toString());
        assertTrue(((TextView) view.findViewById(MResource.getId(app, "time"))).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(Color.rgb(33, 150, 243), iconCentre(view));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://push.api.example:28472/files/page.html", intent.getDataString());
        assertEquals(0, queue.list().length);
        List<ScheduledAlarm> push = alarms(ACTION_PUSH);
        assertEquals(1, push.size());
        assertEquals(2 * HOUR, push.get(0).interval);
        assertTrue(push.get(0).triggerAtTime >= before + 2 * HOUR);
    }

    @Test
    public void eachModeSetsItsActionAndFailedIconGivesDefault() throws Exception {
        queue("1", "showMode", "missing.png");
        Notification show = pushAndGetNotification();
        assertTrue(shadowOf(show.contentIntent).isActivityIntent());
        assertEquals(Color.rgb(158, 158, 158), iconCentre(HostDevice.contentOf(show)));

        queue("2", "openMode", "missing.png");
        Intent open = shadowOf(pushAndGetNotification().contentIntent).getSavedIntent();
        assertEquals(ExampleHostActivity.class.getName(), open.getComponent().getClassName());

        for (String mode : new String[] {"downloadMode", "installMode"}) {
            queue("3", mode, "icon.png");
            Notification n = pushAndGetNotification();
            assertEquals("C-" + mode, n.tickerText);
            assertNull(n.contentIntent);
        }

        notificationManager().cancelAll();
        assertNull("an empty answer posts nothing", pushAndGetNotification());
    }

    @Test
    public void withoutNetworkRearmsInHalfAnHour() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long before = System.currentTimeMillis();
        assertNull(pushAndGetNotification());
        List<ScheduledAlarm> push = alarms(ACTION_PUSH);
        assertEquals(1, push.size());
        assertEquals(HOUR / 2, push.get(0).interval);
        assertTrue(push.get(0).triggerAtTime >= before + HOUR / 2 && push.get(0).triggerAtTime < before + HOUR);
    }

    @Test
    public void bootArmsPushAndHeartbeatThatAlarmServiceHandles() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms(ACTION_PUSH).size());
        assertEquals(1, alarms(AlarmService.ACTION_HEARTBEAT).size());

        queue("1", "websiteMode", "icon.png");
        PendingIntent boot = alarms(ACTION_PUSH).get(0).operation;
        HostDevice.runService(shadowOf(boot).getSavedIntent());
        assertFalse(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertEquals(0, queue.list().length);
    }
}
