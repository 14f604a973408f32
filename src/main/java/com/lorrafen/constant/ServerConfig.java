/*
 * Holds mutable static settings: client, source and channel identifiers, flags as "0" strings, a
 * login endpoint URL and a login version string.
 */
package com.lorrafen.constant;

public class ServerConfig {
	public static String ClientKey = "1001";
	public static String UserFrom = "1001";
	public static String Channel = "101";
	public static String ifYsdk = "0";
	public static String ifYaowan = "0";
	/**
	 * Boxed Boolean, so unboxing it in a condition throws if it is ever set to null.
	 */
	public static Boolean OPEN_SDK = true;
	public static String If_pps = "0";
	public static String BASE_HTTPMAINSERVER = "http://game-login.example/client_login_api.php";
	public static String BASE_LOGINVERSION = "12551";
}
