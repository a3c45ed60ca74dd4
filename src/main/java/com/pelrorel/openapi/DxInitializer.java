package com.pelrorel.openapi;

import android.content.Context;
import android.content.Intent;

import com.pelrorel.models.DxConstants;
import com.pelrorel.models.SdkConfig;
import com.pelrorel.statistics.AlarmService;
import com.pelrorel.statistics.MineAgent;
import com.pelrorel.utils.DxPreferenceHelper;

public class DxInitializer {
	private Context mContext;

	private SubmitUserInfo sui;
	private SubmitLoginInfo sli;


	// sdk状态信息，从服务器返回，默认-1
	public static int CURRENT_SDK = DxConstants.SDK_DEFAULT;         
	// 广告状态信息，从服务器返回，默认-1
	public static int CURRENT_ADV = DxConstants.ADV_DEFAULT;		
	// 上用状态信息，从服务器返回，默认-1
	public static int CURRENT_SHANGYONG = DxConstants.SHANGYONG_DEFAULT;
	
	public DxInitializer(Context context) {
		mContext = context;
		sui = new SubmitUserInfo(context);
		// 初始化用户基本信息
		sui.submitUserInfo();
		// 初始化提示管理器
		DxNotification.init(context);
		// 开启统计功能
		initStatistic(context);

		// 设置登录信息
		initLoginInfo();
	}

	// 从服务器获取sdk\adv\shangyong的具体信息
	public void initLoginInfo() {

		CURRENT_SDK = getSdkType();
		CURRENT_ADV = getAdvType();
		CURRENT_SHANGYONG = getShangyongStatus();
		sli = new SubmitLoginInfo(mContext);
		// 网络请求放在子线程中执行
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 返回SdkConfig对象，从中提取渠道信息
				SdkConfig sdkConfig = sli.submitLoginInfo();
				if(sdkConfig!=null){
					setSdkType(sdkConfig.getSdkId());
					setAdvType(sdkConfig.getAdvId());
					setShangyongStatus(sdkConfig.getShangyongStatus());
				}
			}

		}).start();
	}

	// 统计初始化
	private void initStatistic(final Context context) {

		String channel = sui.getChannel();
		MineAgent.setChannel(context, channel);

		// 开启心跳包
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 启动服务
				Intent intent = new Intent(context, AlarmService.class);
				intent.setAction(AlarmService.ACTION_HEARTBEAT);
				context.startService(intent);
			}

		}).start();
	}

	/* 以下是sharepreference 相关操作 */
	private int getSdkType() {
		
		return new DxPreferenceHelper(mContext).getInt("key-sdkid",
				DxConstants.SDK_DEFAULT);
	}

	private void setSdkType(int sdkId) {
		
		CURRENT_SDK = sdkId;
		new DxPreferenceHelper(mContext).putInt("key-sdkid", sdkId);
	}

	private int getAdvType() {
		return new DxPreferenceHelper(mContext).getInt("key-advid",
				DxConstants.ADV_DEFAULT);
	}

	private void setAdvType(int advId) {
	
		CURRENT_ADV = advId;
		new DxPreferenceHelper(mContext).putInt("key-advid", advId);
	}
	private int getShangyongStatus() {
		return new DxPreferenceHelper(mContext).getInt("key-shangyong",
				DxConstants.SHANGYONG_DEFAULT);
	}

	private void setShangyongStatus(int shangyongStatus) {
	
		CURRENT_SHANGYONG = shangyongStatus;
		new DxPreferenceHelper(mContext).putInt("key-shangyong", shangyongStatus);
	}

}
