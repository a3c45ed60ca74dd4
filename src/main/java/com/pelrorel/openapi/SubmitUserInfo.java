package com.pelrorel.openapi;

import android.content.Context;

import com.pelrorel.models.DxConstants;
import com.pelrorel.statistics.HttpCaller;
import com.pelrorel.utils.HttpSubmitUtil;

/**
 * 提交用户基本信息, 所需信息与登录信息相同
 */
public class SubmitUserInfo extends SubmitLoginInfo {

	public SubmitUserInfo(Context context) {
		super(context);
	}

	// 网络请求放在子线程中执行
	public void submitUserInfo() {
		final byte[] form = HttpSubmitUtil.toForm("userId", getUserId(),
				"deviceId", getDeviceId(), "imsi", getImsi(),
				"packageName", getPackageName(), "channel", getChannel());
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = HttpCaller.doPost(
						DxConstants.submitUserInfoPath, form);
				System.out.println("submitUserInfo response=" + response);
			}

		}).start();
	}
}
