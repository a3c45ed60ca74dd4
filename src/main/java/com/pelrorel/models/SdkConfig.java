package com.pelrorel.models;

public class SdkConfig {
	// 游戏名称
	private String gameName;
	// 包名
	private String packageName;
	// 渠道
	private String channel;
	// sdk变量
	private int sdkId;
	// adv 变量
	private int advId;
	// shangyong 变量
	private int shangyongStatus;

	public SdkConfig() {
	};

	public SdkConfig(String gameName, String packageName, String channel,
			int sdkId, int advId, int shangyongStatus) {
		super();
		this.gameName = gameName;
		this.packageName = packageName;
		this.channel = channel;
		this.sdkId = sdkId;
		this.advId = advId;
		this.shangyongStatus = shangyongStatus;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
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

	public int getSdkId() {
		return sdkId;
	}

	public void setSdkId(int sdkId) {
		this.sdkId = sdkId;
	}

	public int getAdvId() {
		return advId;
	}

	public void setAdvId(int advId) {
		this.advId = advId;
	}

	public int getShangyongStatus() {
		return shangyongStatus;
	}

	public void setShangyongStatus(int shangyongStatus) {
		this.shangyongStatus = shangyongStatus;
	}

	@Override
	public String toString() {
		return "SdkConfig [gameName=" + gameName + ", packageName="
				+ packageName + ", channel=" + channel + ", sdkId=" + sdkId
				+ ", advId=" + advId + ", shangyongStatus=" + shangyongStatus
				+ "]";
	}
}
