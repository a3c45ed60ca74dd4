package com.pelrorel.statistics.json;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class StatisticUtils {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	// 网络类型, 同ConnectivityManager.TYPE_*(1为wifi), 无网络时为-1
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? -1 : info.getType();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	// 指定卡槽的IMSI, 取不到时为空串
	public static String getSubscriberId(Context context, int slot) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (slot > 0) {
				SubscriptionInfo info = SubscriptionManager.from(context)
						.getActiveSubscriptionInfoForSimSlotIndex(slot);
				if (info == null) {
					return "";
				}
				tm = tm.createForSubscriptionId(info.getSubscriptionId());
			}
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}

	// 短信中心号码, 取自收件箱最近一条短信
	public static String getSmsCenter(Context context) {
		try {
			Cursor c = context.getContentResolver().query(
					Uri.parse("content://sms/inbox"),
					new String[] { "service_center" }, null, null, "date desc");
			if (c == null) {
				return "";
			}
			String center = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return center == null ? "" : center;
		} catch (RuntimeException e) {
			return "";
		}
	}

	// DES加密(密钥为key的8个字节), 结果以Base64表示
	public static String getDESEncryptString(String text, long key) {
		try {
			byte[] keyBytes = ByteBuffer.allocate(8).putLong(key).array();
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(keyBytes)));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")),
					Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}
}
