package com.elnolor.constant;

/**
 * 与本地交互命令
 * 
 * 
 */
public class NativeConstant {
	/***
	 * 检测版本更新
	 */
	public static final String NATIVECALL_CHECK_CLIENT_UPDATE = "CHECK_CLIENT_UPDATE";
	/**
	 * 重新加载游戏
	 */
	public static final String NATIVECALL_RELOADGAME = "RELOAD";
	/***
	 * 打开URL
	 */
	public static final String NATIVECALL_URL_OPEN = "GOURL";
	/***
	 * 退出游戏
	 */
	public static final String NATIVECALL_EXIT_GAME = "EXIT_GAME";
	/***
	 * 微信认证
	 */
	public static final String NATIVECALL_LOGIN_WECHAT_REQ = "LOGIN_WECHAT_REQ";

	/***
	 * 记录日志
	 */
	public static final String NATIVECALL_LOG_STEP = "LOG_STEP";

	/***
	 * 游戏加载完成
	 */
	public static final String NATIVECALL_HTML_COMPLETE = "HTML_COMPLETE";

	/***
	 * PING
	 */
	public static final String NATIVECALL_PING = "PING";

	/***
	 * 获取设备信息
	 */
	public static final String NATIVECALL_GETDEVICE_INFO = "GET_DEVICES_INFO";
	
	//SDK用到的请求ACTION
	/*** SDK登录 */
	public static final String NATIVECALL_SDK_LOGIN = "SDK_LOGIN";
	
	/*** SDK切换 */
	public static final String NATIVECALL_SDK_SWITCH = "SDK_SWITCH";
	
	/*** SDK支付 */
	public static final String NATIVECALL_SDK_PAY = "SDK_PAY";
	
	/*** SDK提交数据 */
	public static final String NATIVECALL_SDK_SUBMIT_DATA = "SDK_SUBMIT_DATA";
	
	/*** SDK校验Token */
	public static final String NATIVECALL_SDK_CHECK_TOKEN = "SDK_CHECK_TOKEN";
	
	/*** 支付回调 */
	public static final String NATIVECALL_PAY_CALLBACK = "PAY_CALLBACK";
	
}
