package com.pelrorel.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelrorel.openapi.DxInitializer;
import com.pelrorel.openapi.DxNotification;
import com.pelrorel.statistics.MineAgent;

import java.util.HashMap;

/** An example host app's activity, as the README shows: it embeds the SDK. */
public class ExampleHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new DxInitializer(this);
        DxNotification.getPushInfo(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MineAgent.onResume(this);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("level", "1");
        MineAgent.onEvent(this, "start_game", map);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MineAgent.onPause(this);
    }
}
