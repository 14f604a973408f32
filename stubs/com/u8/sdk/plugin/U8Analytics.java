// Stand-in for the channel SDK (sign-in, pay, push, analytics): the analytics plugin.
package com.u8.sdk.plugin;

/**
 * Analytics. No analytics service exists here.
 */
public class U8Analytics {

    private static U8Analytics instance;

    private U8Analytics() {
    }

    public static synchronized U8Analytics getInstance() {
        if (instance == null) {
            instance = new U8Analytics();
        }
        return instance;
    }

    public void logout() {
        // no analytics to report to
    }
}
