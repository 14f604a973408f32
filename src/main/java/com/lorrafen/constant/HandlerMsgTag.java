/*
 * Defines fixed int tags, one per message kind, which the existing comments mark for asynchronous
 * use. Being compile-time constants, they are inlined where used, so changing a value means
 * recompiling every user.
 */
package com.lorrafen.constant;

public class HandlerMsgTag {

	// 系统消息常量
	// 下面是异步使用TAG
	public static final int TAG_ENTERGAME = 0;
	public static final int TAG_RELOADGAME = 1;
	public static final int TAG_GET_DEVICESINFO = 2;
	/**
	 * Value 3 is skipped; each tag must stay distinct from the others so messages can be told
	 * apart.
	 */
	public static final int TAG_URL_OPEN = 4;
	public static final int TAG_CHECK_FILE_VERSION = 5;
	public static final int TAG_CHECK_VERSION = 6;
	public static final int TAG_NO_FILES_UPDATE = 7;
	public static final int TAG_SDK_LOGIN = 8;
	public static final int TAG_SDK_PAY = 9;
	public static final int TAG_EXIT_GAME = 10;
	public static final int TAG_SDK_CHECK_TOKEN = 11;
	public static final int TAG_SDK_SUBMIT_DATA = 12;
	public static final int TAG_HTML_COMPLETE = 13;
	public static final int TAG_HTTP_TIMEOUT_1 = 14;
	public static final int TAG_SDK_SWITCH = 15;

}
