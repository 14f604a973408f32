package com.elnolor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceUuidFactory {

	/***
	 * 设备IMEI
	 */
	private String IMEI = "";

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static volatile UUID uuid;

	/***
	 * 设备屏幕高度
	 */
	private int DEVICES_HEIGHT = 0;

	/***
	 * 设备屏幕宽度
	 */
	private int DEVICES_WIDTH = 0;

	/***
	 * 设备系统版本
	 */
	private String DEVICES_SYS_VER = "";

	/***
	 * 设备型号
	 */
	private String DEVICES_MODEL = "";

	/**
	 * The UUID is static, so it is worked out once per process and reused by every later instance;
	 * the context must also be an Activity for the display cast below.
	 */
	public DeviceUuidFactory(Context context) {
		if (uuid == null) {
			// Double-checked with a volatile field so only one thread reads or writes the prefs
			// file.
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					final SharedPreferences prefs = context
							.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					// A stored id wins, which keeps the value the same across launches.
					if (id != null) {
						// Use the ids previously computed and stored in the
						// prefs file
						uuid = UUID.fromString(id);

					} else {

						final String androidId = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);

						// Use the Android ID unless it's broken, in which case
						// fallback on deviceId,
						// unless it's not available, then fallback on a random
						// number which we store
						// to a prefs file
						try {
							// A missing ANDROID_ID and this one value are not used; the device id
							// or a random UUID replaces them.
							if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
								uuid = UUID.nameUUIDFromBytes(androidId
										.getBytes("utf8"));
							} else {
								final String deviceId = ((TelephonyManager) context
										.getSystemService(Context.TELEPHONY_SERVICE))
										.getDeviceId();
								// A random UUID stays stable only because it is written to prefs
								// below.
								uuid = deviceId != null ? UUID
										.nameUUIDFromBytes(deviceId
												.getBytes("utf8")) : UUID
										.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}

						// Write the value out to the prefs file
						prefs.edit()
								.putString(PREFS_DEVICE_ID, uuid.toString())
								.commit();
					}
				}
			}
		}

		// 从系统信息获取IMEI
		IMEI = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		// 设置设备高宽
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		DEVICES_HEIGHT = dm.heightPixels;
		DEVICES_WIDTH = dm.widthPixels;

		// 设置设备系统信息
		DEVICES_SYS_VER = android.os.Build.VERSION.RELEASE;

		// 设置设备型号
		DEVICES_MODEL = android.os.Build.MODEL;

	}

	/**
	 * 
	 * MD5 摘要，返回十六进制字符串
	 */
	private String toMD5(String plainText) {

		// If MD5 is unavailable, the input is returned unchanged.
		String newString = plainText;

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(plainText.getBytes());

			byte b[] = md.digest();

			int i;

			StringBuffer buf = new StringBuffer("");

			for (int offset = 0; offset < b.length; offset++) {

				// Bytes are signed, so -1 becomes 255 ("ff"), and 10 is padded to "0a"; the result
				// is 32 hex characters.
				i = b[offset];

				if (i < 0)

					i += 256;

				if (i < 16)

					buf.append("0");

				buf.append(Integer.toHexString(i));

			}

			newString = buf.toString();

		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();

		}

		return newString;

	}

	/***
	 * 设备UUID
	 * 
	 * @return
	 */
	public UUID getDeviceUuid() {
		return uuid;
	}

	/***
	 * 获取IMEI
	 */
	public String getImei() {
		return IMEI;
	}

	/***
	 * 取得设备高度
	 * 
	 * @return
	 */
	public int getDeviceHeight() {
		return DEVICES_HEIGHT;
	}

	/***
	 * 取得设备宽度
	 * 
	 * @return
	 */
	public int getDeviceWidth() {
		return DEVICES_WIDTH;
	}

	/***
	 * 取得系统版本
	 * 
	 * @return
	 */
	public String getSystemVersion() {
		return DEVICES_SYS_VER;
	}

	/***
	 * 取得设备型号
	 * 
	 * @return
	 */
	public String getDeviceModel() {
		return DEVICES_MODEL;
	}

	/***
	 *取得MD5 UUID
	 * 
	 * @return
	 */
	public String getMdUUid() {
		return toMD5(getDeviceUuid().toString());
	}
}
