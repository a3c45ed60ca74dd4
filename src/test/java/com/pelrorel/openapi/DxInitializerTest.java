package com.pelrorel.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelrorel.HostDevice;
import com.pelrorel.statistics.AlarmService;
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
public class DxInitializerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences prefs(Application app) {
        return app.getSharedPreferences("dx_preference", Context.MODE_PRIVATE);
    }

    @Test
    public void startSubmitsUserAndLoginAndStoresChannelSettings() throws Exception {
        File data = folder.getRoot();
        File config = new File(data, "configs/com.pelrorel/demo.json");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "{\"packageName\":\"com.pelrorel\",\"channel\":\"demo\",\"sdkId\":102,\"advId\":201,\"shangyongStatus\":0}");
        HttpServer server = StandInServer.start(data);
        try {
            Application app = HostDevice.install();
            HostDevice.settle(() -> new DxInitializer(app));

            assertTrue(HostDevice.records(data, "userinfo").contains("packageName=com.pelrorel&channel=demo"));
            assertTrue(HostDevice.records(data, "login").contains("packageName=com.pelrorel&channel=demo&loginTime="));
            assertEquals(102, prefs(app).getInt("key-sdkid", -1));
            assertEquals(201, prefs(app).getInt("key-advid", -1));
            assertEquals(0, prefs(app).getInt("key-shangyong", -1));
            assertEquals(102, DxInitializer.CURRENT_SDK);
            assertEquals("demo", app.getSharedPreferences("mine_com.pelrorel", Context.MODE_PRIVATE).getString("channel", null));
            assertEquals(AlarmService.ACTION_HEARTBEAT, shadowOf(app).getNextStartedService().getAction());
        } finally {
            server.stop(0);
        }
    }
}
