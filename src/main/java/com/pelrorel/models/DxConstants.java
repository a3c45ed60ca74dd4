package com.pelrorel.models;

import android.os.Environment;

public class DxConstants {
	public final static boolean DBG = false;
	
	// 外网数据接口
		public final static String urlPath = "http://push.api.example:28472/server/PushInfoServlet?";
		public final static String submitUserInfoPath = "http://push.api.example:28472/server/SubmitUserInfoServlet";
		public final static String submitLoginInfoPath = "http://push.api.example:28472/server/SubmitLoginInfoServlet";

	// 统计数据上报的url
	public final static String INNER_URI = "http://10.0.0.11:8080/mine-server/report";
	public final static String OUTTER = "http://push.api.example:28472/mine-server/report";
	public final static String staticsUrl = OUTTER;

	// 下载文件存放目录
	public final static String filePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()	+ "/push/download";

	// 时间常量
	public final static int VIRTUAL_TIME = 1;
	public final static int ACTUAL_TIME = 1 * 3600;
	public final static int CURRENT_TIME = ACTUAL_TIME;	
	// 推送延时
	public final static float DELAY_ACTUAL = 0.5f * VIRTUAL_TIME;
	public final static float DELAY_VIRTUAL = 30f;
	// 当前运行的的时间
	public final static float DELAY_CURRENT = DELAY_ACTUAL;
	// 不同的环境的心跳间隔
	public final static int VIRTUAL_HEARTBEAT_PEROID = 1 * 30 * 1000; // 30sec
	public final static int REAL_HEARTBEAT_PEROID = 2 * 1 * 3600 * 1000; // 2h
	public final static int CURRENT_PEROID = REAL_HEARTBEAT_PEROID;
	// 首次启动延时、重复间隔（以时间单位计）
	public final static int START = 3;
	public final static int INTERVAL = 15;


	// 渠道参数
	// sdk渠道
	public final static int SDK_DEFAULT = -1;
	public final static int SDK_SUCCESS = 0;
	public final static int SDK_FAIL = 1;
	public final static int SDK_MIGU = 101;
	public final static int SDK_MM = 102;
	public final static int SDK_AIYOUXI = 103;
	public final static int SDK_WOSHANGDIAN = 104;
	public final static int SDK_WOMENGHU = 105;
	public final static int SDK_UC = 106;
	public final static int SDK_UUCUN = 107;
	public final static int SDK_WOJIA = 108;
	public final static int SDK_BODAO = 109;
	public final static int SDK_DUOTUI = 110;
	public final static int SDK_LANGTIAN = 111;
	public final static int SDK_YIJIAN = 112;
	public final static int SDK_JINLI = 113;
	public final static int SDK_KUWO = 114;
	public final static int SDK_LETU = 115;
	public final static int SDK_MILI = 116;
	public final static int SDK_KAISI = 117;
	public final static int SDK_TIANYIDA = 118;
	public final static int SDK_TIANYIKFPT = 119;
	public final static int SDK_TIANYIKJ = 120;
	public final static int SDK_WEIXIN = 121;
	public final static int SDK_XINYIHE = 122;
	public final static int SDK_YIJIE = 123;
	public final static int SDK_ZHIFUBAO = 124;
	public final static int SDK_LAISHUANG = 125;
	public final static int SDK_JUNYOU = 126;
	public final static int SDK_OPPO = 127;
	public final static int SDK_MEIZU = 128;
	// adv渠道
	public final static int ADV_DEFAULT = -1;
	public final static int ADV_GUANGDIANTONG = 201; 
	
	// shangyong 渠道
	public final static int SHANGYONG_DEFAULT = -1;
	public final static int SHANGYONG_OPEN = 0;
	



}
