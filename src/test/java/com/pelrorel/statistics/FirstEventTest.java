package com.pelrorel.statistics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelrorel.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FirstEventTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventRecordedAsTheAgentStartsOverAnEmptyCacheIsUploaded() throws Exception {
        Application app = HostDevice.install();
        // An empty object has no evt list, so reading this cache must neither fail nor drop the
        // event added next.
        Files.writeString(new File(app.getFilesDir(), "mine_com.pelrorel").toPath(), "{}");
        HttpServer server = StandInServer.start(folder.getRoot());
        try {
            // Both calls run inside one settle call, so the upload follows the event straight
            // away.
            HostDevice.settle(() -> {
                MineAgent.onEvent(app, "first");
                MineAgent.uploadEvent(app);
            });
        } finally {
            server.stop(0);
        }
        String report = HostDevice.records(folder.getRoot(), "report");
        assertTrue(report, report.contains("\"id\":\"first\""));
    }
}
