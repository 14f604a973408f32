/*
 * Declares int codes for device lifecycle and SDK login, switch and pay events; none is final, and
 * no field holds 7.
 */
package com.lorrafen.constant;

public class CAllJS_CONSTANT {

	public static int GET_DEVICES_INFO = 1;
	public static int DEVICES_ON_RESUME = 2;
	public static int DEVICES_ON_PAUSE = 3;
	public static int DEVICES_ON_NO_FILE_PDATE = 4;
	
	public static int SDK_LOGIN_SUCESS = 5;
	public static int SDK_SWITCH_SUCESS = 6;
	public static int SDK_SWITCH_SUCESS_NO_LOGIN = 9;
	public static int SDK_PAY_CALLBACK = 8;
}
