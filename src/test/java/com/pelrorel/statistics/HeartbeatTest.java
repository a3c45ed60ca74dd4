package com.pelrorel.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelrorel.HostDevice;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void heartbeatOnWifiCarriesHeadAndStateThenUploadsEventsUntilDue() throws Exception {
        Application app = HostDevice.install();
        // Makes the active network a connected Wi-Fi one before any heartbeat runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        HashMap<String, String> status = new HashMap<String, String>();
        status.put("vip", "gold");
        // Reported before the first heartbeat, so the first report is expected to hold an account
        // entry with vip set to gold.
        MineAgent.reportStatus(app, "account", status);
        Intent heartbeat = new Intent(app, AlarmService.class).setAction(AlarmService.ACTION_HEARTBEAT);
        // Taken before any heartbeat, so the stored last_heartbeat_timestamp can be checked to be
        // no older than this run.
        long before = System.currentTimeMillis();
        HttpServer server = StandInServer.start(folder.getRoot());
        try {
            HostDevice.runService(heartbeat);
            HostDevice.settle(() -> MineAgent.onEvent(app, "after_heartbeat"));
            HostDevice.runService(heartbeat);
        } finally {
            server.stop(0);
        }
        String[] reports = HostDevice.records(folder.getRoot(), "report").split("\n");
        // Two heartbeats give two reports; the event logged between them must ride on the second
        // one rather than make a request of its own.
        assertEquals(2, reports.length);
        for (String part : new String[] {"\"head\":{", "\"reqid\":", "\"state\":[", "\"id\":\"devinfo\"",
                "\"id\":\"account\"", "\"vip\":\"gold\""}) {
            assertTrue(part, reports[0].contains(part));
        }
        assertTrue(reports[1].contains("\"id\":\"after_heartbeat\""));
        // The second report is expected to leave out the state block that the first one carried.
        assertFalse(reports[1].contains("\"state\""));
        assertTrue(app.getSharedPreferences("mine_com.pelrorel", Context.MODE_PRIVATE)
                .getLong("last_heartbeat_timestamp", -1) >= before);
    }
}
