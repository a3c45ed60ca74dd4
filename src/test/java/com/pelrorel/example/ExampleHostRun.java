package com.pelrorel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.pelrorel.HostDevice;
import com.pelrorel.utils.MResource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import pushserver.StandInServer;

/**
 * The start: runs the example host under Robolectric against the stand-in server, doing only the device's part,
 * and prints what came out. Not part of the test run: mvn -q test -Dtest=ExampleHostRun [-DdataDir=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        File data = copyDataDir(new File(System.getProperty("dataDir", "stubs/sample")), new File("target/example-data"));
        HttpServer server = StandInServer.start(data);
        try {
            Application app = HostDevice.install();
            ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class);
            HostDevice.settle(host::create);
            HostDevice.settle(() -> host.start().postCreate(null).resume().visible());
            HostDevice.settle(host::pause);
            HostDevice.runStartedServices(app);
            for (int round = 1; round <= 2; round++) {
                HostDevice.fireAlarms(app);
                printNotifications(app, "after alarm round " + round);
            }
            HostDevice.settle(() -> {
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                shadowOf(android.os.Looper.getMainLooper()).idle();
            });
            HostDevice.fireAlarms(app);
            printNotifications(app, "after boot");
            SharedPreferences pref = app.getSharedPreferences("dx_preference", Context.MODE_PRIVATE);
            System.out.println("stored settings: key-sdkid=" + pref.getInt("key-sdkid", -1) + " key-advid="
                    + pref.getInt("key-advid", -1) + " key-shangyong=" + pref.getInt("key-shangyong", -1));
            for (String kind : new String[] {"userinfo", "login", "report"}) {
                System.out.print("server recorded " + kind + ":\n" + HostDevice.records(data, kind));
            }
        } finally {
            server.stop(0);
        }
    }

    private static void printNotifications(Application app, String when) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            View view = HostDevice.contentOf(n);
            System.out.println("notification " + when + ": ticker=" + n.tickerText + " title="
                    + text(view, app, "title") + " content=" + text(view, app, "content"));
        }
    }

    private static CharSequence text(View view, Context context, String id) {
        return ((TextView) view.findViewById(MResource.getId(context, id))).getText();
    }

    private static File copyDataDir(File from, File to) throws Exception {
        if (to.exists()) {
            try (Stream<Path> old = Files.walk(to.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.toPath().resolve(from.toPath().relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }
}
