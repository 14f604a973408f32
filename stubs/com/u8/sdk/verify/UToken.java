// Stand-in for the channel SDK (sign-in, pay, push, analytics): the sign-in token.
package com.u8.sdk.verify;

/**
 * Result of a sign-in: the user ids and the session token.
 */
public class UToken {

    private final boolean suc;
    private final int userID;
    private final String sdkUserID;
    private final String username;
    private final String sdkUsername;
    private final String token;

    public UToken(boolean suc, int userID, String sdkUserID, String username,
            String sdkUsername, String token) {
        this.suc = suc;
        this.userID = userID;
        this.sdkUserID = sdkUserID;
        this.username = username;
        this.sdkUsername = sdkUsername;
        this.token = token;
    }

    public boolean isSuc() {
        return suc;
    }

    public int getUserID() {
        return userID;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    public String getUsername() {
        return username;
    }

    public String getSdkUsername() {
        return sdkUsername;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "UToken{suc=" + suc + ", userID=" + userID + ", sdkUserID=" + sdkUserID + "}";
    }
}
