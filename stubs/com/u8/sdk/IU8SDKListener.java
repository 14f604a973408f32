// Stand-in for the channel SDK (sign-in, pay, push, analytics): the callback interface.
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

/**
 * Callbacks from the SDK to the game.
 */
public interface IU8SDKListener {

    void onInitResult(InitResult result);

    void onAuthResult(UToken authResult);

    void onLoginResult(String result);

    void onPayResult(PayResult result);

    void onLogout();

    void onSwitchAccount(String result);

    void onSwitchAccount();

    void onResult(int code, String msg);
}
