package com.pelrorel.openapi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelrorel.models.DxConstants;
import com.pelrorel.models.DxInfo;
import com.pelrorel.statistics.AlarmService;
import com.pelrorel.utils.DxPreferenceHelper;
import com.pelrorel.utils.MResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DxNotification {
	private static final String TAG = "PushNotification";
	private final static boolean DBG = DxConstants.DBG;

	public static final String SHOW_MODE = "showMode";
	public static final String WEBSITE_MODE = "websiteMode";
	public static final String DOWNLOAD_MODE = "downloadMode";
	public static final String INSTALL_MODE = "installMode";
	public static final String OPEN_MODE = "openMode";
	private static final int NOTIFICATION_ID = 0x00000001;
	
	// 时间单位：小时（以秒数表示）
	private static int scale = DxConstants.CURRENT_TIME;

	private static DxPreferenceHelper helper;
	private static volatile Bitmap bitmap;

	public static void init(Context context) {
		helper = new DxPreferenceHelper(context);
		helper.putString("packageName", context.getPackageName());
		helper.putString("className", context.getClass().getName());
	}

	/**
	 * 获取推送信息
	 */
	public static void getPushInfo(Context context) {
		Intent intent = new Intent("com.pelrorel.services.AlarmService");
		intent.setClass(context, AlarmService.class);
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ DxConstants.START * 1000 * scale, DxConstants.INTERVAL * 1000 * scale, pIntent);
	}

	// 根据服务器设定的间隔时间
	public static void getPushInfo(Context context, float interval) {
		Intent intent = new Intent("com.pelrorel.services.AlarmService");
		intent.setClass(context, AlarmService.class);
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ (long) (interval * 1000 * scale), (long) (interval * 1000 * scale),
				pIntent);
	}

	/**
	 * 显示推送信息
	 * 
	 * @param context
	 * @param dxInfo
	 */
	public static void showPushInfo(Context context, DxInfo dxInfo) {
		cancelNotification(context);
		
		//通知通知栏
		defaultNotification(context, dxInfo);
		// 获取下一次的推送信息
		getPushInfo(context, dxInfo.getNextPush());
	}

	/**
	 * 取消定时器
	 */
	public static void cancelNotification(Context context) {

		Intent intent = new Intent("com.pelrorel.services.AlarmService");
		intent.setClass(context, AlarmService.class);
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);

		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);

	}

	/**
	 * 消息推送之一：通知栏Notification推送
	 */
	public static void defaultNotification(final Context context, DxInfo dxInfo) {

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = MResource.getDrawableId(context, "push_icon");
		// 获取系统时间
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String time = formatter.format(new Date());
		// 存储时间
		if (helper == null) {
			helper = new DxPreferenceHelper(context);
		}
		helper.putString("time", time);
		// 设置通知动作
		PendingIntent pendingIntent = null;

		String pushType = dxInfo.getType();
		if (pushType.equals(SHOW_MODE)) {
			pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (pushType.equals(WEBSITE_MODE)) {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(dxInfo.getWebsiteLink()));
			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (pushType.equals(DOWNLOAD_MODE)) {
			// 不设置通知动作
		} else if (pushType.equals(INSTALL_MODE)) {
			// 不设置通知动作
		} else if (pushType.equals(OPEN_MODE)) {

			// 打开应用
			helper = new DxPreferenceHelper(context);
			String packageName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			// 设置Intent标志，更新原有实例
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		}
		final String iconLink = dxInfo.getIconLink();

		
		// 等待图标下载线程结束
		bitmap = null;
		boolean flag = false;
		while (bitmap == null) {
			if (!flag) {
				new Thread() {
					public void run() {
						try {
							URL url = new URL(iconLink);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.setConnectTimeout(3000);
							conn.setRequestMethod("GET");
							InputStream is = conn.getInputStream();
							bitmap = BitmapFactory.decodeStream(is);
							is.close();
							conn.disconnect();
							if (bitmap == null) {
								throw new IOException("图片无法解码");
							}
						} catch (Exception e) {
							bitmap = BitmapFactory.decodeResource(context.getResources(),
									MResource.getDrawableId(context, "default_icon"));
							Log.d(TAG, "下载图片失败：" + e);
						}
					};
				}.start();
				flag = true;
			}
		}
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				MResource.getLayoutId(context, "push_notification_layout"));
		remoteView.setImageViewBitmap(MResource.getId(context, "largeIcon"), bitmap);
		remoteView.setTextViewText(MResource.getId(context, "title"), dxInfo.getTitle());
		remoteView.setTextViewText(MResource.getId(context, "content"), dxInfo.getContent());

		remoteView.setTextViewText(MResource.getId(context, "time"), time.substring(0, 5));

		notification.contentView = remoteView;
		notification.contentIntent = pendingIntent;

		notification.tickerText = dxInfo.getContent();
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 1点到6点之间不使用默认的声音、震动和灯光
		int now = Integer.parseInt(time.substring(0, 2));
		if (now < 1 || now > 6) {
			notification.defaults = Notification.DEFAULT_ALL;
		}

		Log.v(TAG, "发起push消息......");
		manager.notify(NOTIFICATION_ID, notification);
	}
}
