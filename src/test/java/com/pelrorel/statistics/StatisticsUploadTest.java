package com.pelrorel.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelrorel.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failedUploadKeepsEventsAndNextUploadSendsThemAndClearsCache() throws Exception {
        Application app = HostDevice.install();
        HostDevice.settle(() -> MineAgent.setSessionContinueMillis(app, 30000));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("item", "sword");
        HostDevice.settle(() -> {
            MineAgent.onEvent(app, "buy", map);
            MineAgent.onEvent(app, "level_up", "5");
            // Three begins with key stage, two of them labelled boss, and three ends labelled
            // boss; the report must hold the stage id exactly twice.
            MineAgent.onEventBegin(app, "stage");
            MineAgent.onEventEnd(app, "stage", "boss");
            for (int i = 0; i < 2; i++) {
                MineAgent.onEventBegin(app, "stage", "boss");
                MineAgent.onEventEnd(app, "stage", "boss");
            }
        });
        File cache = new File(app.getFilesDir(), "mine_com.pelrorel");

        // No server listens yet, so this upload fails and the events must still be in the cache
        // file afterwards.
        HostDevice.settle(() -> MineAgent.uploadEvent(app));
        String kept = Files.readString(cache.toPath());
        assertTrue(kept, kept.contains("\"id\":\"buy\"") && kept.contains("\"id\":\"level_up\""));

        HttpServer server = StandInServer.start(folder.getRoot());
        try {
            HostDevice.settle(() -> MineAgent.uploadEvent(app));
        } finally {
            server.stop(0);
        }
        String[] reports = HostDevice.records(folder.getRoot(), "report").split("\n");
        assertEquals(1, reports.length);
        // Splitting gives one more piece than there are matches, so 3 pieces means the stage id
        // occurs exactly twice.
        assertEquals("each begun event is sent once", 3, reports[0].split("\"id\":\"stage\"").length);
        for (String part : new String[] {"\"reqid\":", "\"id\":\"buy\"", "\"item\":\"sword\"",
                "\"id\":\"level_up\"", "\"label\":\"5\""}) {
            assertTrue(part, reports[0].contains(part));
        }
        // File.length is 0 for an empty file and also for a missing one, so either outcome passes.
        assertEquals(0, cache.length());

        HttpServer inFlight = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        inFlight.createContext("/", exchange -> {
            // Logged while the upload request is still open, so the event arrives after the cached
            // events were sent but before the cache is cleared.
            MineAgent.onEvent(app, "during_upload");
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("success".getBytes());
            exchange.close();
        });
        inFlight.start();
        try {
            HostDevice.settle(() -> MineAgent.onEvent(app, "before_upload"));
            HostDevice.settle(() -> MineAgent.uploadEvent(app));
        } finally {
            inFlight.stop(0);
        }
        kept = Files.readString(cache.toPath());
        // before_upload was sent, so it must be gone from the cache, while during_upload, added
        // after sending began, must still be there.
        assertTrue(kept, kept.contains("\"id\":\"during_upload\"") && !kept.contains("before_upload"));
    }
}
