/*
 * Background service driven by AlarmManager: each alarm starts it with an action that
 * onStartCommand dispatches. The heartbeat action either sends a heartbeat or uploads events,
 * depending on expiry, and then re-arms itself, turning one-shot alarms into a repeating cycle
 * that onCreate starts. When a network is present, the push action fetches push data on a
 * background thread from a URL built from user id, package and channel, and shows it as a
 * notification. scheduleAlarm and cancelAlarm build the same Intent for a given action, so one can
 * cancel what the other set.
 */
package com.pelrorel.statistics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelrorel.models.DxConstants;
import com.pelrorel.models.DxInfo;
import com.pelrorel.openapi.DxNotification;
import com.pelrorel.openapi.SubmitLoginInfo;
import com.pelrorel.utils.DxJsonUtil;
import com.pelrorel.utils.NetworkUtil;

public class AlarmService extends Service {
    private static final String TAG = "AlarmService";
    private static final boolean DBG = false;

    public static final String ACTION_HEARTBEAT = "com.pelrorel.statistics.ACTION_HEARTBEAT";
    public static final String ACTION_APPLICATION_SESSION_EXPIRED = "com.yyg.mine.APPLICATION_SESSION_EXPIRED";
    public static final String EXTRA_PENDING_ACTION = "extra_pending_action";
    
    private static final String ACTION_PUSH = "com.pelrorel.services.AlarmService";
    
    /**心跳 周期*/
    public final static int HEARTBEAT_CHECK_PERIOD = DxConstants.CURRENT_PEROID;
    
    /**
     * Passed to DxNotification.getPushInfo when no network is available.
     */
    private static float delay = DxConstants.DELAY_CURRENT;

    /**
     * Hands every transaction to Binder's default handling.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,int flags)
                throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();        
        MineAgent.ensureInit(this);                
        // Arms the first heartbeat, so the cycle runs even when the service was started for
        // another action.
        scheduleAlarm(this, HEARTBEAT_CHECK_PERIOD, ACTION_HEARTBEAT);                        
    }    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_HEARTBEAT.equals(action)) {
                if (MineAgent.isHeartbeatExpired(this)) {
                    MineAgent.sendHeartbeat(this);
                } else {
                    MineAgent.uploadEvent(this);
                }
                // AlarmManager.set fires only once, so the next heartbeat has to be scheduled
                // after each one.
                scheduleAlarm(this, HEARTBEAT_CHECK_PERIOD, ACTION_HEARTBEAT);
            } else if (ACTION_APPLICATION_SESSION_EXPIRED.equals(action)) {
                if (MineAgent.isSessionExpired(this)) {
                    MineAgent.onSessionExpired(this);
                }
            }else if(ACTION_PUSH.equals(action)){
            	// The service itself is captured so the worker thread can use it as a Context.
            	final Context c = this;
            	String type = NetworkUtil.getNetworkType(this);
            	if(!"none".equals(type)){
            		new Thread(){
                		@Override
                		public void run() {
                			SubmitLoginInfo sli = new SubmitLoginInfo(c);
                			String url = DxConstants.urlPath + "userId=" + sli.getUserId() 
                					+ "&packageName=" + sli.getPackageName() + "&channel=" + sli.getChannel();
                			String jsonResult = DxJsonUtil.getJsonString(url);
                			// A null or blank response means there is nothing to show, so the
                			// thread ends without a notification.
                			if(jsonResult == null)
                				return ;
                			if(jsonResult.trim().equals("")){
                				return;
                			}
                			DxInfo pushInfo = DxJsonUtil.getPushInfo(jsonResult);
                			if(pushInfo == null){
                				System.out.println("pushInfo............is null!");
                			} else {
                				DxNotification.showPushInfo(c, pushInfo);
                			}
                		}
                	}.start();
            	} else {
            		// With no network, this cancels the current push notification and calls
            		// getPushInfo with the configured delay instead of fetching.
            		DxNotification.cancelNotification(this);
            		DxNotification.getPushInfo(this, delay);
            	}           	

            }
        }

        // The system will not recreate the service with a null intent after killing it; the next
        // alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The trigger time is now plus the interval, so an interval of 60000 sets a wake-up one minute
     * from the call.
     */
    public static void scheduleAlarm(Context context, long intervalTime, String action) {
        final long triggerAtTime = System.currentTimeMillis()
                + intervalTime; 
        final Context app = context.getApplicationContext();
        final Intent alarm = new Intent(app, AlarmService.class);
        if (action != null) {
            alarm.setAction(action);
        }

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same action, so repeated
        // calls leave one pending alarm per action.
        PendingIntent pendingIntent = PendingIntent.getService(app, 0,
                alarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime,
                pendingIntent);
    }

    /**
     * Finds the alarm through an Intent equal to scheduleAlarm's: same class, same action and
     * request code 0. The action passed must therefore match the one that was scheduled.
     */
    public static void cancelAlarm(Context context, String action) {
        final Context app = context.getApplicationContext();
        final Intent alarm = new Intent(app, AlarmService.class);
        if (action != null) {
            alarm.setAction(action);
        }

        PendingIntent pendingIntent = PendingIntent.getService(app, 0,
                alarm, 0);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
