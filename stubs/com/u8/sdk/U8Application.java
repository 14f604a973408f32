// Stand-in for the channel SDK (sign-in, pay, push, analytics): the application class.
package com.u8.sdk;

import android.app.Application;

/**
 * Application class named in the manifest; loads the SDK parameters
 * before any activity reads them.
 */
public class U8Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        U8SDK.getInstance().onAppCreate(this);
    }
}
