/*
 * Sends the game's HTTP requests through AsyncHttpClient, each as one form field "MSG" that holds
 * a JSON object of the shape {"FUNC": ..., "PARAM": {...}}. getNoticeAndUpdateInfo posts to the
 * main server, keeps the reply and takes body.ServerUrl into the static BASE_SERVER and
 * BASE_SERVER_GAME. Only when BASE_SERVER_GAME is then non-empty does it chain
 * getServerUpdateInfo, which reads body.CSVT. When CSVT is positive, it passes a version-check
 * message to the handler from setHandler, so setHandler must run before that reply arrives. Log
 * steps are cached with a timestamp in tmpLogstep and later sent by logstepSend, which removes
 * only the steps it sent.
 */
package com.lorrafen.game;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrafen.constant.HandlerMsgTag;
import com.lorrafen.constant.ServerConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elnolor.utils.CommonUtils;
import com.u8.sdk.U8SDK;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerHttpClient {

    private static final String GAME_TAG = "GAME_TAG";

    /**
     * Prefix that getAbsoluteUrl puts before every relative URL given to get and post; while it is
     * empty, the relative URL goes out unchanged.
     */
    public static String BASE_URL = "";
    /**
     * Game server root, taken from body.ServerUrl of the notice reply; it also forms the webRes
     * path sent with a version check.
     */
    public static String BASE_SERVER = "";
    /**
     * Stays empty until a notice reply supplies ServerUrl, and getServerUpdateInfo is only chained
     * once it is non-empty.
     */
    public static String BASE_SERVER_GAME = "";
    public static final String BASE_SERVER_GAME_TAIL  = "/services/h5api.php";
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each build their
     * own instance.
     */
    private static ServerHttpClient instance = null;

    public static final String BASE_LOGINMODEL = "3";

    /**
     * Milliseconds, applied to every client that getClient builds.
     */
    public static final int BASE_HTTP_TIMEOUT = 30000;

    /**
     * Pending log steps, keyed by the step number as a string, with the OS timestamp of the first
     * time each step was cached as the value; entries stay until a SetMacStep post succeeds.
     */
    private JSONObject tmpLogstep = new JSONObject();
    /**
     * Last notice reply; it is null before any reply arrives and is reset to null when the reply
     * lacks body or ServerUrl.
     */
    private JSONObject noticeInfoTmp;
    private Handler mHandler;

    private ServerHttpClient(){

    }

    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static synchronized ServerHttpClient getInstance(){
        if(instance == null){
            instance = new ServerHttpClient();
        }
        return instance;
    }

    /**
     * A fresh client for each request, each with the 30 second timeout.
     */
    private  AsyncHttpClient getClient(){
        AsyncHttpClient client= new AsyncHttpClient();
        client.setTimeout(BASE_HTTP_TIMEOUT);
        return client;
    }

    /**
     * Keeps only the first time a step is reached: calling with 5 twice stores "5" once, with the
     * earlier timestamp.
     */
    public void cacheLogstep(int logstep){
        Log.d(GAME_TAG, "cacheLogstep:"+logstep);
        // JSONObject keys are strings, so step 5 becomes the key "5".
        String step = "" + logstep;

        if(tmpLogstep.has(step)){
            Log.d(GAME_TAG, "exits");
        }
        else {
            int os = CommonUtils.getOsTimeStamp();
            try {
                tmpLogstep.put(step, os);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(GAME_TAG, "put "+step+" "+os);
        }
    }

    public void get(String url, RequestParams params, JsonHttpResponseHandler hander){
        getClient().get(getAbsoluteUrl(url), params,hander);
    }

    /**
     * Only caches the step; the network send happens separately in logstepSend.
     */
    public void sendLog(final int step, String mac){
        //缓存事件
        cacheLogstep(step);
    }

    //获取渠道公告,并赋值渠道服api
    public void getNoticeAndUpdateInfo(){

        Log.d(GAME_TAG, "getNoticeAndUpdateInfo");
        // Request body, e.g.
        // {"FUNC":"LoginUI.getChannelNotice","PARAM":{"ClientKey":...,"LoginModel":"3",...}},
        // serialized into the MSG field.
        JSONObject mainobj = new JSONObject();
        try {
            mainobj.put("FUNC", "LoginUI.getChannelNotice");

            JSONObject para = new JSONObject();
            para.put("ClientKey", ServerConfig.ClientKey);
            para.put("LoginModel",BASE_LOGINMODEL);
            para.put("LoginVersion", ServerConfig.BASE_LOGINVERSION);
            para.put("Front", 1);

            mainobj.put("PARAM", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams msg = new RequestParams();
        msg.put("MSG", mainobj.toString());
        Log.d(GAME_TAG, "main " + ServerConfig.BASE_HTTPMAINSERVER);
        Log.d(GAME_TAG, "mainobj " + mainobj.toString());
        // Posted to the absolute main server address, so BASE_URL is not applied.
        getClient().post(ServerConfig.BASE_HTTPMAINSERVER, msg, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d(GAME_TAG, "logsuc ChannelNotice");
                // Stored before parsing; the catch below clears it again if the reply cannot be
                // read.
                noticeInfoTmp = response;
                if(response != null)
                {
                    Log.d(GAME_TAG, "notice response" + response.toString());
                    try {
                        // getJSONObject and getString throw when body or ServerUrl is missing, so
                        // that case goes to the catch and leaves BASE_SERVER as it was.
                        JSONObject body = response.getJSONObject("body");
                        if(body != null){
                            BASE_SERVER = body.getString("ServerUrl");
                            BASE_SERVER_GAME = BASE_SERVER + BASE_SERVER_GAME_TAIL;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        noticeInfoTmp = null;
                    }
                    Log.d(GAME_TAG, "logsuc BASE_SERVER_GAME" + BASE_SERVER_GAME);
                }
                // BASE_SERVER_GAME may still hold a value from an earlier call, so a reply that
                // failed to parse after an earlier success still chains the update request.
                if(!BASE_SERVER_GAME.equals("")){
                    Log.d(GAME_TAG, "请求更新");
                    getServerUpdateInfo();
                }
            }

            // Notice failures are only logged; no update request follows and the server URLs keep
            // their earlier values.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.d(GAME_TAG, "J公告超时pass01");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d(GAME_TAG, "J公告超时pass02"+statusCode);
            }
        });
    }

    public JSONObject getNoticeInfoTmp(){
        return noticeInfoTmp;
    }

    /**
     * Posts FUNC with an empty PARAM to BASE_SERVER_GAME, which is expected to be filled by
     * getNoticeAndUpdateInfo first.
     */
    public void getServerUpdateInfo() {
        Log.d(GAME_TAG, "getServerUpdateInfo");
        JSONObject mainobj = new JSONObject();
        try {
            mainobj.put("FUNC", "169003");
            mainobj.put("PARAM", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams msg = new RequestParams();
        msg.put("MSG", mainobj.toString());
        Log.d(GAME_TAG, "logsuc ServerInfo" + mainobj.toString());
        getClient().post(BASE_SERVER_GAME, msg, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(GAME_TAG, "logsuc ServerInfo" + response);

                // Stays 0 when body or CSVT is missing, and then no message is sent; only a
                // positive value triggers a version check.
                int webcsvt = 0;
                if(response != null)
                {
                    try {
                        JSONObject body = response.getJSONObject("body");
                        webcsvt = body.getInt("CSVT");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(webcsvt>0){
                    Message msg = new Message();
                    msg.what = HandlerMsgTag.TAG_CHECK_VERSION;
                    // With CSVT 12 the message holds webRes = BASE_SERVER + "/client/web/", CB
                    // false and webcode 12.
                    JSONObject param = new JSONObject();
                    try {
                        param.put("webRes", BASE_SERVER + "/client/web/");
                        param.put("CB", false);
                        param.put("webcode", webcsvt);
                        msg.obj = param;
                        // dispatchMessage runs the handler's code at once on the current callback
                        // thread, rather than queueing it the way sendMessage does.
                        mHandler.dispatchMessage(msg);
                        Log.d(GAME_TAG, "LOCAL CHECK" + param.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                Log.d(GAME_TAG, "logfail ServerInfo "+statusCode);
                Log.d(GAME_TAG, "logfail ServerInfo responseString:"+responseString);
                Log.d(GAME_TAG, "logfail ServerInfo throwable.getMessage:"+throwable.getMessage());

                // Reports the failure to U8SDK with fixed code values.
                U8SDK.getInstance().onResult(909091,"5005");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Sends JSON failures through the string variant, so String.valueOf gives "null"
                // when there is no error body and both kinds of failure are reported the same way.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    //将缓存的logstep发送
    public void logstepSend(String Mac)
    {
        Log.d(GAME_TAG, "logstepSend");
        // Sends nothing unless there is a non-empty Mac and at least one cached step.
        if(Mac != null && Mac.length() >0)
        {
            if(tmpLogstep != null && tmpLogstep.length()>0){
                JSONObject mainobj = new JSONObject();
                // Snapshot of the keys taken before the post, so the success handler removes only
                // those keys and keeps any step cached while the request is in flight.
                final JSONArray sentSteps = tmpLogstep.names();
                try {
                    mainobj.put("FUNC", "LoginUI.SetMacStep");
                    mainobj.put("number", "1");

                    JSONObject para = new JSONObject();
                    para.put("ClientKey", ServerConfig.ClientKey);
                    para.put("Step", tmpLogstep);
                    para.put("Mac", Mac);

                    mainobj.put("PARAM", para);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams msg = new RequestParams();
                msg.put("MSG", mainobj.toString());
                Log.d(GAME_TAG, mainobj.toString());
                // No failure override: on failure nothing is removed, so the same steps go out
                // again with the next call.
                getClient().post(ServerConfig.BASE_HTTPMAINSERVER, msg, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.d(GAME_TAG, "logsuc SetMacStep");

                        for (int i = 0; i < sentSteps.length(); i++) {
                            tmpLogstep.remove(sentSteps.optString(i));
                        }
                    }
                });
            }
            else
            {
                Log.d(GAME_TAG, "tmpLogstep 0");
            }
        }
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler hander){
        getClient().post(getAbsoluteUrl(url), params,hander);
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }
}
