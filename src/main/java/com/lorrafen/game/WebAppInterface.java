package com.lorrafen.game;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

        try {
            rec = new JSONObject(jsonString);
            call = rec.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (call.equals("RELOAD")) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_RELOADGAME");
            mHandler.sendEmptyMessage(1);
        }
        else if (call.equals("GET_DEVICES_INFO")) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_GETDEVICE_INFO");
            mHandler.sendEmptyMessage(2);
        }
        else if (call.equals("LOGIN_WECHAT_REQ")) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_LOGIN_WECHAT_REQ");
        }
        else if (call.equals("GOURL")) {

            Message msg = new Message();
            msg.what = 4;
            try {
                msg.obj = rec.getString("param");
                mHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if (call.equals("CHECK_CLIENT_UPDATE")) {
            Message msg = new Message();
            msg.what = 6;
            try {
                msg.obj = rec.getJSONObject("param");
                mHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (call.equals("PING")) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_PING");
        }
        else if (call.equals("SDK_LOGIN")) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_LOGIN");

            Message logMsg = new Message();
            logMsg.what = 8;
            mHandler.sendMessageDelayed(logMsg, 500);
        }
        else if (call.equals("SDK_PAY")) {
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_PAY");
            Message payMsg = new Message();
            payMsg.what = 9;
            try {
                JSONObject param = rec.getJSONObject("param");
                payMsg.obj = param;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            mHandler.sendMessageDelayed(payMsg, 1000);
        }
        else if(call.equals("EXIT_GAME")){
            Message exitMsg = new Message();
            exitMsg.what = 10;
            mHandler.sendMessage(exitMsg);
        }
        else if(call.equals("SDK_CHECK_TOKEN")){
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_CHECK_TOKEN");
            Message msg = new Message();
            msg.what = 11;
            mHandler.sendMessageDelayed(msg, 1000);
        }
        else if(call.equals("SDK_SUBMIT_DATA")){
            Log.d(GAME_TAG, "NativeConstant.NATIVECALL_SDK_SUBMIT_DATA");
            Message msg = new Message();
            msg.what = 12;
            try {
                JSONObject param = rec.getJSONObject("param");
                msg.obj = param;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            mHandler.sendMessageDelayed(msg, 1000);
        }
        else if(call.equals("HTML_COMPLETE")){
            //html5加载完成
            mHandler.sendEmptyMessage(13);
        }
        else if(call.equals("LOG_STEP")){
            try {
                int step = rec.getInt("param");
                ServerHttpClient.getInstance().cacheLogstep(step);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(call.equals("SDK_SWITCH")){
            Message msg = new Message();
            msg.what = 15;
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
