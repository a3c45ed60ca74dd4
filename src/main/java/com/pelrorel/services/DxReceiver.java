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
			Intent i = new Intent(context, AlarmService.class);
			i.setAction(ACTION_PUSH);
			PendingIntent pi = PendingIntent.getService(context, 0, i, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 10, pi);	
			
			Intent intent2 = new Intent(context, AlarmService.class);
			intent2.setAction(AlarmService.ACTION_HEARTBEAT);
			PendingIntent pi2 = PendingIntent.getService(context, 0, intent2, 0);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 10, pi2);	
		}
	
	}

}
