/*
 * Builds and updates one status-bar notification for a file download, under the id given at
 * construction. showDownloadTip creates the notification, then a background thread loads its icon
 * over HTTP and posts it. changeProgressStatus refreshes the progress bar and text on that same
 * notification, and downloadFailTip replaces it with a failure layout. The methods share the
 * notification, title and start-time fields, so showDownloadTip must run before
 * changeProgressStatus or changeContentIntent, which use the notification without a null check.
 * removeNotification clears whichever of these was posted last under the id.
 */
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
		// Tapping the notification fires this intent with an empty Intent until
		// changeContentIntent supplies another one.
		contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	//下载时的通知栏
	public void showDownloadTip(final String iconLink, String title,
			final int layoutId) {
		titleStr = title;
		notification = new Notification();
		notification.icon = MResource.getDrawableId(mContext, "push_icon");
		notification.tickerText = "开始下载《" + title + "》";
		// The time is taken once here, so every progress update shows when the download started
		// rather than when the update happened.
		when = getCurrentTime();
		// Later notify calls with the same id update the notification silently instead of alerting
		// again.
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
					// Any failure to fetch or decode the icon falls back to the bundled default
					// icon, so the notification is still posted.
					bitmap = BitmapFactory.decodeResource(mContext.getResources(),
							MResource.getDrawableId(mContext, "default_icon"));
					System.out.println("下载图片失败：" + e);
				}
				// Builds the layout, with the progress bar at 0 of 100, only when no view is
				// attached yet.
				if (notification.contentView == null) {
					remoteView = new RemoteViews(mContext.getPackageName(), layoutId);
					remoteView.setImageViewBitmap(MResource.getId(mContext, "imageView"), bitmap);
					remoteView.setTextViewText(MResource.getId(mContext, "fileName"), titleStr);
					remoteView.setProgressBar(MResource.getId(mContext, "progress"), 100, 0, false);
					notification.contentView = remoteView;
				}
				nm.notify(notificationID, notification);
			}
		}.start();
	}

	// 更改下载状态的通知栏内容
	@SuppressWarnings("deprecation")
	public void changeProgressStatus(int currentProgress) {
		// The view is attached only on showDownloadTip's background thread. Updates that arrive
		// before that skip the layout and just repost the bare notification.
		if (notification.contentView != null) {
			// For example, a value of 45 shows the bar at 45 of 100 with the downloading text and
			// the start time. A value of 100 or more switches the text to the install prompt.
			if (currentProgress >= 100) {
				notification.tickerText = "下载完成";
				notification.contentView.setTextViewText(MResource.getId(mContext, "fileName"), "点击安装《" + titleStr + "》");
				notification.contentView.setProgressBar(MResource.getId(mContext, "progress"), 100, 100, true);
			} else {
				// Clearing the ticker stops progress updates from scrolling text in the status
				// bar.
				notification.tickerText = null;
				notification.contentView.setTextViewText(MResource.getId(mContext, "fileName"), "正在下载《" + titleStr + "》");
				notification.contentView.setTextViewText(MResource.getId(mContext, "time"), when);
				notification.contentView.setProgressBar(MResource.getId(mContext, "progress"), 100, currentProgress, false);
			}
		}
		nm.notify(notificationID, notification);
	}

	/**
	 * The new intent takes effect on the next notify, because nothing is reposted here.
	 */
	public void changeContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
		notification.contentIntent = contentIntent;
		
	}
	
	//下载失败的通知栏
	public void downloadFailTip(String title) {
		// Starts a fresh notification under the same id, so it replaces the download progress
		// shown before.
		notification = new Notification();
		PendingIntent closeIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0); 
		notification.icon = MResource.getDrawableId(mContext, "push_icon");
		notification.tickerText = title;
		remoteView = new RemoteViews(mContext.getPackageName(),
				MResource.getLayoutId(mContext, "push_notification_layout"));
		remoteView.setImageViewResource(MResource.getId(mContext, "largeIcon"),
				MResource.getDrawableId(mContext, "default_icon"));
		remoteView.setTextViewText(MResource.getId(mContext, "time"), getCurrentTime());
		remoteView.setTextViewText(MResource.getId(mContext, "title"), "下载失败");
		remoteView.setTextViewText(MResource.getId(mContext, "content"), "下载《" + titleStr + "》失败!");
		notification.contentView = remoteView;
		notification.contentIntent = closeIntent;
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(notificationID, notification);		
		
	}

	public void removeNotification() {
		nm.cancel(notificationID);
	}

	/**
	 * Returns a 24-hour "HH:mm" string in the device's default time zone, for example 14:05.
	 */
	public String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(new Date());
	}

}
