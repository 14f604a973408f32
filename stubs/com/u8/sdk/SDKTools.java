// Stand-in for the channel SDK (sign-in, pay, push, analytics): helper methods.
package com.u8.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Small helpers used by the game.
 */
public class SDKTools {

    /**
     * Returns the String meta-data value of the key from the manifest's
     * application element, or null if it is absent or cannot be read.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            return info.metaData.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
