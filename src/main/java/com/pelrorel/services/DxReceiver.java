/*
 * When boot completes, schedules two one-shot wake-up alarms ten minutes ahead that start
 * AlarmService. One carries the push action and one the heartbeat action, and any other broadcast
 * is ignored.
 */
package com.pelrorel.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrorel.statistics.AlarmService;

public class DxReceiver extends BroadcastReceiver {

	private static final String ACTION_PUSH = "com.pelrorel.services.AlarmService";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		context = context.getApplicationContext();
		String action = intent.getAction();
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){			
			AlarmManager am = (AlarmManager) context.getSystemService(
					Context.ALARM_SERVICE);
			Intent pushIntent = new Intent(context, AlarmService.class);
			pushIntent.setAction(ACTION_PUSH);
			// Both PendingIntents use request code 0 but differ by action. They therefore stay
			// distinct, and neither alarm replaces the other.
			PendingIntent pushPendingIntent = PendingIntent.getService(context, 0, pushIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			// 1000 * 60 * 10 is 600000 ms, which is ten minutes after boot.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 10, pushPendingIntent);	
			
			Intent heartbeatIntent = new Intent(context, AlarmService.class);
			heartbeatIntent.setAction(AlarmService.ACTION_HEARTBEAT);
			PendingIntent heartbeatPendingIntent = PendingIntent.getService(context, 0, heartbeatIntent, 0);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 10, heartbeatPendingIntent);	
		}
	
	}

}
