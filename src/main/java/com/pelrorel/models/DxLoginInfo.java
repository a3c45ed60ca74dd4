package com.pelrorel.models;

/**
 * 登录信息类
 * 
 */
public class DxLoginInfo {
	// 用户信息：deviceId+imsi
	private String userId;
	// 游戏包名
	private String packageName;
	// 渠道号
	private String channel;
	// 登录时间:yyyy-MM-dd HH:mm:ss
	private String loginTime;

	public DxLoginInfo(String userId, String packageName, String channel,
			String loginTime) {
		this.userId = userId;
		this.packageName = packageName;
		this.channel = channel;
		this.loginTime = loginTime;
	}

	public String getUserId() {
		return userId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getChannel() {
		return channel;
	}

	public String getLoginTime() {
		return loginTime;
	}

	@Override
	public String toString() {
		return "DxLoginInfo [userId=" + userId + ", packageName=" + packageName
				+ ", channel=" + channel + ", loginTime=" + loginTime + "]";
	}
}
