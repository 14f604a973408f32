// Stand-in for the channel SDK (sign-in, pay, push, analytics): the push plugin.
package com.u8.sdk.plugin;

/**
 * Push. No push service exists here; only records that it was started.
 */
public class U8Push {

    private static U8Push instance;

    private boolean started;

    private U8Push() {
    }

    public static synchronized U8Push getInstance() {
        if (instance == null) {
            instance = new U8Push();
        }
        return instance;
    }

    public void startPush() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }
}
