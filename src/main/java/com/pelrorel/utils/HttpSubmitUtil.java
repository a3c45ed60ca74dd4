package com.pelrorel.utils;

import android.content.Context;

import com.pelrorel.models.DxConstants;
import com.pelrorel.models.DxLoginInfo;
import com.pelrorel.statistics.HttpCaller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpSubmitUtil {
	private DxLoginInfo loginInfo;

	public HttpSubmitUtil(Context context, DxLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	// 以表单形式提交登录信息, 返回response, 失败时返回null
	public String doPostLoginSubmit() {
		return HttpCaller.doPost(DxConstants.submitLoginInfoPath, toForm(
				"userId", loginInfo.getUserId(),
				"packageName", loginInfo.getPackageName(),
				"channel", loginInfo.getChannel(),
				"loginTime", loginInfo.getLoginTime()));
	}

	// 键值对编码为 k1=v1&k2=v2 形式的表单
	public static byte[] toForm(String... keyValues) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				if (i > 0) {
					sb.append('&');
				}
				sb.append(keyValues[i]).append('=').append(URLEncoder.encode(
						String.valueOf(keyValues[i + 1]), "UTF-8"));
			}
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
