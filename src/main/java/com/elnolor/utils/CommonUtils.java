/*
 * Classifies the device's active connection and adds small helpers for time and file copies.
 * getNetWorkType and isNetworkAvailable both read the active network through getActiveNetwork, so
 * they agree on what counts as no connection: a missing ConnectivityManager, no active network and
 * a disconnected one all look the same. getOsTimeStamp and copyFolder share no state with them.
 */
package com.elnolor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtils {

    /**
     * 2G, 3G, 4G and WIFI take 1 to 4 in that order, NONE is 0 and UNKNOWN is -1.
     */
    public static final int NETWORK_UNKNOWN = -1;
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_2G = 1;
    public static final int NETWORK_3G = 2;
    public static final int NETWORK_4G = 3;
    public static final int NETWORK_WIFI = 4;

    /**
     * Gives null when the system service is absent or no network is active, and both callers treat
     * that null as not connected.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return NETWORK_WIFI, NETWORK_2G/3G/4G for mobile data, NETWORK_NONE without a connection,
     *         NETWORK_UNKNOWN for other networks
     */
    public static int getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // A connected network of any type other than Wi-Fi or mobile ends here as NETWORK_UNKNOWN,
        // not NETWORK_NONE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_UNKNOWN;
        }
        // The subtype groups mobile radio technologies by generation. Subtypes not listed fall to
        // default and give NETWORK_UNKNOWN even while the network is connected.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            default:
                return NETWORK_UNKNOWN;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * @return the time in seconds
     */
    public static int getOsTimeStamp() {
        // Integer division drops the milliseconds, so 1700000000999 ms gives 1700000000. The int
        // cast holds only while the seconds stay at or below Integer.MAX_VALUE (2147483647).
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Copies a folder with everything below it over the destination.
     */
    public static void copyFolder(File src, File dest) throws IOException {
        // A directory recurses child by child, and each child keeps its own name under dest.
        // Nothing in dest is deleted, so files there that src lacks stay in place.
        if (src.isDirectory()) {
            dest.mkdirs();
            for (String name : src.list()) {
                copyFolder(new File(src, name), new File(dest, name));
            }
            return;
        }
        // A regular file is streamed in 8 KB chunks, and FileOutputStream truncates an existing
        // dest first. The nested finally blocks close out before in, and they close in even when
        // opening out fails.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
