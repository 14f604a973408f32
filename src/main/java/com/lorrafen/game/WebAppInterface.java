/*
 * Serves as the bridge that page JavaScript calls through XWalk's JavascriptInterface, passing a
 * JSON string of the form {"type": ..., "param": ...}. callFunction compares type with the
 * NativeConstant values and turns a match into a message on the handler from setHandler. Some
 * messages carry param as their object, and some are delayed by 500 or 1000 ms. A log step goes
 * straight to the ServerHttpClient cache instead. setHandler must run before the page calls any
 * type that sends a message.
 */
package com.lorrafen.game;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elnolor.constant.NativeConstant;
import com.lorrafen.constant.HandlerMsgTag;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class WebAppInterface {

    private final String GAME_TAG = "GAME_TAG";
    private Handler mHandler;

    public WebAppInterface() {
    }

    @JavascriptInterface
    public void callFunction(String jsonString) {
        Log.d(GAME_TAG, "call act yaowan");
        JSONObject rec = null;
        String call = "";

        // A parse error is only printed, and dispatch below still runs with the values held so
        // far.
        try {
            rec = new JSONObject(jsonString);
            call = rec.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Branches are tried in order and only the first matching constant acts.
        if (call.equals(NativeConstant.NATIVECALL_RELOADGAME)) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_RELOADGAME");
            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_RELOADGAME);
        }
        else if (call.equals(NativeConstant.NATIVECALL_GETDEVICE_INFO)) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_GETDEVICE_INFO");
            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_GET_DEVICESINFO);
        }
        else if (call.equals(NativeConstant.NATIVECALL_LOGIN_WECHAT_REQ)) {
            // Only logged; no message is sent for this type.
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_LOGIN_WECHAT_REQ");
        }
        else if (call.equals(NativeConstant.NATIVECALL_URL_OPEN)) {

            Message msg = new Message();
            msg.what = HandlerMsgTag.TAG_URL_OPEN;
            try {
                // The URL is read as a string, and the message is sent only if param is present.
                msg.obj = rec.getString("param");
                mHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if (call.equals(NativeConstant.NATIVECALL_CHECK_CLIENT_UPDATE)) {
            Message msg = new Message();
            // Uses the same tag that ServerHttpClient sends after a positive CSVT, but here the
            // page supplies the parameter object.
            msg.what = HandlerMsgTag.TAG_CHECK_VERSION;
            try {
                msg.obj = rec.getJSONObject("param");
                mHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (call.equals(NativeConstant.NATIVECALL_PING)) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_PING");
        }
        else if (call.equals(NativeConstant.NATIVECALL_SDK_LOGIN)) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_LOGIN");

            Message logMsg = new Message();
            logMsg.what = HandlerMsgTag.TAG_SDK_LOGIN;
            // Sent after a 500 ms delay, not at once.
            mHandler.sendMessageDelayed(logMsg, 500);
        }
        else if (call.equals(NativeConstant.NATIVECALL_SDK_PAY)) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_PAY");
            Message payMsg = new Message();
            payMsg.what = HandlerMsgTag.TAG_SDK_PAY;
            try {
                JSONObject param = rec.getJSONObject("param");
                payMsg.obj = param;
            } catch (JSONException e) {
                e.printStackTrace();
                // Without a param object no pay message is sent at all.
                return;
            }
            mHandler.sendMessageDelayed(payMsg, 1000);
        }
        else if(call.equals(NativeConstant.NATIVECALL_EXIT_GAME)){
            Message exitMsg = new Message();
            exitMsg.what = HandlerMsgTag.TAG_EXIT_GAME;
            mHandler.sendMessage(exitMsg);
        }
        else if(call.equals(NativeConstant.NATIVECALL_SDK_CHECK_TOKEN)){
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_CHECK_TOKEN");
            Message msg = new Message();
            msg.what = HandlerMsgTag.TAG_SDK_CHECK_TOKEN;
            mHandler.sendMessageDelayed(msg, 1000);
        }
        else if(call.equals(NativeConstant.NATIVECALL_SDK_SUBMIT_DATA)){
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_SUBMIT_DATA");
            Message msg = new Message();
            msg.what = HandlerMsgTag.TAG_SDK_SUBMIT_DATA;
            try {
                JSONObject param = rec.getJSONObject("param");
                msg.obj = param;
            } catch (JSONException e) {
                e.printStackTrace();
                // As with pay, a missing param object ends the call without a message.
                return;
            }
            mHandler.sendMessageDelayed(msg, 1000);
        }
        else if(call.equals(NativeConstant.NATIVECALL_HTML_COMPLETE)){
            //html5加载完成
            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_HTML_COMPLETE);
        }
        else if(call.equals(NativeConstant.NATIVECALL_LOG_STEP)){
            try {
                // A page call such as {"type": ..., "param": 7} caches step 7 with its first-seen
                // timestamp.
                int step = rec.getInt("param");
                ServerHttpClient.getInstance().cacheLogstep(step);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(call.equals(NativeConstant.NATIVECALL_SDK_SWITCH)){
            Message msg = new Message();
            msg.what = HandlerMsgTag.TAG_SDK_SWITCH;
            try {
                JSONObject param = rec.getJSONObject("param");
                msg.obj = param;
            } catch (JSONException e){
                e.printStackTrace();
            }
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }
}
