package com.pelrorel.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelrorel.statistics.json.StatisticUtils;

public class NetworkUtil {

	// 返回当前网络类型(wifi或mobile), 无网络时返回"none"
	public static String getNetworkType(Context context) {
		if (!StatisticUtils.isNetworkConnected(context)) {
			return "none";
		}
		return StatisticUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
