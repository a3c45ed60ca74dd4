package com.pelrorel.openapi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelrorel.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DxInitializerOfflineTest {

    @Test
    public void unreachableServerKeepsStoredSettings() {
        Application app = HostDevice.install();
        SharedPreferences prefs = app.getSharedPreferences("dx_preference", Context.MODE_PRIVATE);
        prefs.edit().putInt("key-sdkid", 7).putInt("key-advid", 8).commit();
        HostDevice.settle(() -> new DxInitializer(app));

        assertEquals(7, prefs.getInt("key-sdkid", -1));
        assertEquals(8, prefs.getInt("key-advid", -1));
        assertEquals(-1, prefs.getInt("key-shangyong", -1));
        assertEquals(7, DxInitializer.CURRENT_SDK);
    }
}
