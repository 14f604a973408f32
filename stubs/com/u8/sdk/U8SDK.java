// Stand-in for the channel SDK (sign-in, pay, push, analytics): the SDK entry point.
package com.u8.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.u8.sdk.verify.UToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * Entry point of the channel SDK. Holds the parameters, the listener and
 * the current activity, and passes results on to the listener.
 */
public class U8SDK {

    private static U8SDK instance;

    private final SDKParams sdkParams = new SDKParams();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IU8SDKListener listener;
    private Activity context;

    private U8SDK() {
    }

    public static synchronized U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    /**
     * Loads the SDK parameters from the assets file developer_config.properties.
     * If the file is missing, the parameters stay empty.
     */
    public void onAppCreate(Application application) {
        InputStream in = null;
        try {
            in = application.getAssets().open("developer_config.properties");
            sdkParams.load(in);
        } catch (IOException e) {
            // no config file: keep the parameters empty
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public void setSDKListener(IU8SDKListener listener) {
        this.listener = listener;
    }

    /** Stores the activity and reports that init succeeded. */
    public void init(Activity activity) {
        this.context = activity;
        if (listener != null) {
            listener.onInitResult(new InitResult(true));
        }
        onResult(1, "init success");
    }

    public Activity getContext() {
        return context;
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void onCreate() {
        // nothing to do in the stand-in
    }

    public void onStart() {
        // nothing to do in the stand-in
    }

    public void onRestart() {
        // nothing to do in the stand-in
    }

    public void onResume() {
        // nothing to do in the stand-in
    }

    public void onPause() {
        // nothing to do in the stand-in
    }

    public void onStop() {
        // nothing to do in the stand-in
    }

    public void onDestroy() {
        // nothing to do in the stand-in
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // nothing to do in the stand-in
    }

    public void onNewIntent(Intent intent) {
        // nothing to do in the stand-in
    }

    /** Hands a result code and message to the listener. */
    public void onResult(int code, String msg) {
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    public void onLoginResult(String result) {
        if (listener != null) {
            listener.onLoginResult(result);
        }
    }

    public void onAuthResult(UToken token) {
        if (listener != null) {
            listener.onAuthResult(token);
        }
    }

    public void onLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    public void onPayResult(PayResult result) {
        if (listener != null) {
            listener.onPayResult(result);
        }
    }
}
