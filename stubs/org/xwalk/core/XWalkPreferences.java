// Stand-in for the web runtime: runtime preferences.
package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime-wide preferences.
 */
public class XWalkPreferences {

    private static final Map<String, Boolean> VALUES = new HashMap<String, Boolean>();

    public static synchronized void setValue(String key, boolean value) {
        VALUES.put(key, value);
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(value);
        }
    }
}
