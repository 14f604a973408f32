// Stand-in for the web runtime: runtime preferences.
package org.xwalk.core;

import android.webkit.WebView;

/**
 * Runtime-wide preferences.
 */
public class XWalkPreferences {

    public static void setValue(String key, boolean value) {
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(value);
        }
    }
}
