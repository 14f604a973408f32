// Stand-in for the channel SDK (sign-in, pay, push, analytics): the push plugin.
package com.u8.sdk.plugin;

/**
 * Push. No push service exists here.
 */
public class U8Push {

    private static U8Push instance;

    private U8Push() {
    }

    public static synchronized U8Push getInstance() {
        if (instance == null) {
            instance = new U8Push();
        }
        return instance;
    }

    public void startPush() {
        // no push service to start in the stand-in
    }
}
