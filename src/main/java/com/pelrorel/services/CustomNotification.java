package com.pelrorel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.pelrorel.utils.MResource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomNotification {
	private Context mContext;
	private int notificationID;
	private NotificationManager nm;
	public Notification notification;
	private RemoteViews remoteView = null;
	private String titleStr;
	private PendingIntent contentIntent;
	private String when;

	public CustomNotification(Context context,int notificationID) {
		mContext = context;
		this.notificationID = notificationID;
		final Intent intent = new Intent();
		contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	//下载时的通知栏
	public void showDownloadTip(final String iconLink, String title,
			final int layoutId) {
		titleStr = title;
		notification = new Notification();
		int icon_resId = MResource.getDrawableId(mContext, "push_icon");
		notification.icon = icon_resId;
		notification.tickerText = "开始下载《" + title + "》";
		when = getCurrentTime();
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		notification.contentIntent = contentIntent;
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap;
				try {
					URL  url = new URL(iconLink);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(3 * 1000);
					conn.setRequestMethod("GET");
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (Exception e) {
					int largeIconId = MResource.getDrawableId(mContext, "default_icon");
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), largeIconId);
					System.out.println("下载图片失败：" + e);
				}
				if (notification.contentView == null) {
					remoteView = new RemoteViews(mContext.getPackageName(), layoutId);
					int imageView_id = MResource.getId(mContext, "imageView");
					int fileName_id = MResource.getId(mContext, "fileName");
					int progress_id = MResource.getId(mContext, "progress");								
					remoteView.setImageViewBitmap(imageView_id, bitmap);
					remoteView.setTextViewText(fileName_id, titleStr);
					remoteView.setProgressBar(progress_id, 100, 0, false);
					notification.contentView = remoteView;
				}
				nm.notify(notificationID, notification);
			}
		}.start();
	}

	// 更改下载状态的通知栏内容
	@SuppressWarnings("deprecation")
	public void changeProgressStatus(int currenprogress) {
		if (notification.contentView != null) {
			if (currenprogress >= 100) {
				notification.tickerText = "下载完成";
				int fileName_resId = MResource.getId(mContext, "fileName");
				int progress_resId = MResource.getId(mContext, "progress");
				notification.contentView.setTextViewText(fileName_resId, "点击安装《" + titleStr + "》");
				notification.contentView.setProgressBar(progress_resId, 100, 100, true);
			} else {
				notification.tickerText = null;
				int fileName_resId = MResource.getId(mContext, "fileName");
				int time_resId = MResource.getId(mContext, "time");
				int progress_resId = MResource.getId(mContext, "progress");							
				notification.contentView.setTextViewText(fileName_resId, "正在下载《" + titleStr + "》");
				notification.contentView.setTextViewText(time_resId, when);
				notification.contentView.setProgressBar(progress_resId, 100, currenprogress, false);
			}
		}
		nm.notify(notificationID, notification);
	}

	public void changeContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
		notification.contentIntent = contentIntent;
		
	}
	
	//下载失败的通知栏
	public void downloadFailTip(String title) {
		notification = new Notification();
		final Intent intent = new Intent();
		PendingIntent closeIntent = PendingIntent.getActivity(mContext, 0, intent, 0); 
		int icon_resId = MResource.getDrawableId(mContext, "push_icon");
		notification.icon = icon_resId;
		notification.tickerText = title;
		int resId = MResource.getLayoutId(mContext, "push_notification_layout");
		remoteView = new RemoteViews(mContext.getPackageName(), resId);
		String time = getCurrentTime();
		int largeIconId = MResource.getDrawableId(mContext, "default_icon");
		int largeIcon = MResource.getId(mContext, "largeIcon");
		int time_resId = MResource.getId(mContext, "time");
		int title_resId = MResource.getId(mContext, "title");
		int content_resId = MResource.getId(mContext, "content");					
		remoteView.setImageViewResource(largeIcon, largeIconId);
		remoteView.setTextViewText(time_resId, time);
		remoteView.setTextViewText(title_resId, "下载失败");
		remoteView.setTextViewText(content_resId, "下载《" + titleStr + "》失败!");
		notification.contentView = remoteView;
		notification.contentIntent = closeIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(notificationID, notification);		
		
	}

	public void removeNotification() {
		nm.cancel(notificationID);
	}

	public String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date();
		String when = formatter.format(curDate);
		return when;
	}

}
