// Stand-in for the channel SDK (sign-in, pay, push, analytics): the user plugin.
package com.u8.sdk.plugin;

import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.verify.UToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Sign-in with a local guest account, and role data submission.
 */
public class U8User {

    private static U8User instance;

    private final List<UserExtraData> submittedData = new ArrayList<UserExtraData>();
    private final int userID;
    private final String sdkUserID;

    private U8User() {
        // one guest account per process
        Random random = new Random();
        userID = 100000 + random.nextInt(900000);
        sdkUserID = "guest_" + userID;
    }

    public static synchronized U8User getInstance() {
        if (instance == null) {
            instance = new U8User();
        }
        return instance;
    }

    /** Signs in the guest account with a fresh token; the auth result follows on the main thread. */
    public void login() {
        final String token = UUID.randomUUID().toString();
        final U8SDK sdk = U8SDK.getInstance();
        sdk.onResult(4, "login success");
        sdk.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sdk.onLoginResult("{\"sdkUserID\":\"" + sdkUserID + "\"}");
                sdk.onAuthResult(new UToken(true, userID, sdkUserID, sdkUserID, sdkUserID, token));
            }
        });
    }

    public void logout() {
        U8SDK.getInstance().onLogout();
    }

    /** The stand-in has no exit dialog or other extra UI. */
    public boolean isSupport(String name) {
        return false;
    }

    public void exit() {
        // no exit dialog to show
    }

    public void submitExtraData(UserExtraData data) {
        submittedData.add(data);
    }

    /** Submitted role data, oldest first. */
    public List<UserExtraData> getSubmittedData() {
        return submittedData;
    }
}
