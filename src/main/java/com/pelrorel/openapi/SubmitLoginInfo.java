package com.pelrorel.openapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelrorel.models.DxLoginInfo;
import com.pelrorel.models.SdkConfig;
import com.pelrorel.utils.DxJsonUtil;
import com.pelrorel.utils.HttpSubmitUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SubmitLoginInfo {
	private Context context;
	// 用户信息：deviceId+imsi
	private String userId;
	// 设备id
	private String deviceId;
	// 用户标识IMSI
	private String imsi;
	// 游戏包名
	private String packageName;
	// 渠道号
	private String channel;
	// 登录时间:yyyy-MM-dd HH:mm:ss
	private String loginTime;

	public SubmitLoginInfo(Context context) {
		this.context = context;
		initPhoneInfo();
	}

	public void initPhoneInfo() {

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		imsi = tm.getSubscriberId();
		userId = deviceId + imsi;
		// 游戏包名
		packageName = context.getPackageName();
		// 获取渠道号：取dx_channel中最后一个冒号之后的部分
		try {

			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			String dxChannel = appInfo.metaData.getString("dx_channel");
			channel = dxChannel.substring(dxChannel.lastIndexOf(":") + 1);

		} catch (Exception e) {
			System.out.println("获取渠道失败:" + e);
			e.printStackTrace();
		}
		// 获取本地登录时间：yyyy-MM-dd HH:mm:ss
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		loginTime = formatter.format(new Date());

	}

	// 进行http post请求，返回response(Json串形式), 并用DxJsonUtil解析出来
	public SdkConfig submitLoginInfo() {

		SdkConfig sdkConfig = null;
		// 实例化POST信息对象
		DxLoginInfo loginInfo = new DxLoginInfo(userId, packageName, channel,
				loginTime);
		System.out.println("loginInfo=" + loginInfo);

		// 声明对象
		HttpSubmitUtil hsu = new HttpSubmitUtil(context, loginInfo);
		// 调用doPostLoginSubmit()方法，返回response
		String response = hsu.doPostLoginSubmit();
		System.out.println("respone=" + response);
		// 解析Json
		if (response != null) {
			sdkConfig = DxJsonUtil.setSdkConfigInfo(context, response);
		
		}
		return sdkConfig;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

}
