package com.pelrorel.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.pelrorel.models.DxInfo;
import com.pelrorel.models.SdkConfig;
import com.pelrorel.statistics.HttpCaller;

public class DxJsonUtil {

	// GET请求, 返回响应内容, 失败时返回null
	public static String getJsonString(String url) {
		return HttpCaller.doGet(url);
	}

	// 解析推送信息, 格式错误时返回null
	public static DxInfo getPushInfo(String json) {
		return fromJson(json, DxInfo.class);
	}

	// 解析服务器返回的sdk配置
	public static SdkConfig setSdkConfigInfo(Context context, String json) {
		return fromJson(json, SdkConfig.class);
	}

	private static <T> T fromJson(String json, Class<T> type) {
		try {
			return new Gson().fromJson(json, type);
		} catch (RuntimeException e) {
			System.out.println("解析Json失败:" + e);
			return null;
		}
	}
}
