package com.pelrorel.statistics;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.pelrorel.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CacheReadBackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsCachedByAnEarlierRunACrashAndTheAppIntervalAreUploadedByANewStart() throws Exception {
        Application app = HostDevice.install();
        File cache = new File(app.getFilesDir(), "mine_com.pelrorel");
        Files.writeString(cache.toPath(),
                "{\"evt\":[{\"id\":\"left_over\",\"ts\":1000,\"packageName\":\"com.pelrorel\",\"stage\":\"3\"}]}");
        // the system's handler ends the process: what is cached by then is what survives the crash
        String[] cachedAtDeath = new String[1];
        Thread main = Looper.getMainLooper().getThread();
        // Installed before the agent starts; the apperror check below only passes if a handler set
        // later writes that event to the cache before this one is reached.
        main.setUncaughtExceptionHandler((thread, t) -> {
            try {
                cachedAtDeath[0] = Files.readString(cache.toPath());
            } catch (IOException e) {
                cachedAtDeath[0] = e.toString();
            }
        });
        MineAgent.onAppStartEvent(app);
        // Calls whatever handler the main thread now has, as a real crash would, but without
        // throwing, so the test goes on running.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
        assertTrue(cachedAtDeath[0], cachedAtDeath[0].contains("\"id\":\"apperror\""));
        // The final assertion expects an app_interval event, which this run can only get from the
        // start and exit calls.
        MineAgent.onAppExitEvent();
        HttpServer server = StandInServer.start(folder.getRoot());
        try {
            HostDevice.settle(() -> MineAgent.uploadEvent(app));
        } finally {
            server.stop(0);
        }
        String report = HostDevice.records(folder.getRoot(), "report");
        // The seeded event must arrive with its own fields, stage 3 included, which shows the
        // earlier run's cache was read back rather than overwritten.
        assertTrue(report, report.contains("\"id\":\"left_over\"") && report.contains("\"stage\":\"3\""));
        assertTrue(report, report.contains("\"id\":\"apperror\"") && report.contains("\"id\":\"app_interval\""));
    }
}
