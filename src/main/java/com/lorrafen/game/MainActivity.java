/*
 * Hosts an HTML5 game in an XWalkView that is served from an on-device HTTP server, and connects
 * the page to the U8 channel SDK for login, payment and role-data reporting. Startup runs from
 * onCreate to checkNetwork and initSDK, then to initGame, which runs either at once or when the
 * SDK reports init success. initGame extracts the bundled archives into INSTALL_DIR, builds the
 * message handler and starts the server service; the service's start callback then loads the local
 * page. The handler is handed to the page's Android bridge and to ServerHttpClient, and its
 * HandlerMsgTag cases drive everything else, with results returned to the page through
 * callJavascript. Hot update compares a remote res_version_s.json with the local copy, downloads
 * the changed files into release_update, copies them over release and stores the server web code
 * in the "SP" preferences. Shared flags such as _isStartedGame, isDownloading and
 * u8LoginRequesting decide whether a step reloads the page or only notifies it.
 */
package com.lorrafen.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrafen.constant.CAllJS_CONSTANT;
import com.lorrafen.constant.HandlerMsgTag;
import com.lorrafen.constant.ServerConfig;
import com.lorrafen.game.order.U8Order;
import com.lorrafen.game.order.U8OrderUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnolor.utils.CommonUtils;
import com.elnolor.utils.DeviceUuidFactory;
import com.tencent.bugly.crashreport.CrashReport;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.SDKParams;
import com.u8.sdk.SDKTools;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Analytics;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8Push;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.UToken;

import de.fentelix.android.pawserver.PawServerActivity;
import de.fentelix.android.pawserver.PawServerService;
import de.fentelix.android.pawserver.listener.ServiceListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.chromium.base.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class MainActivity extends PawServerActivity implements ServiceListener {
    private final String GAME_TAG = "GAME_TAG";
	private Context mContext;
    private int versionCode = 0;
    private int devicesW;
    private int devicesH;
    /**
     * True only while unpacRelease is extracting release.zip; during that time onKeyDown shows a
     * wait toast instead of exiting.
     */
    private boolean disableBackKey = false;
    /**
     * Web code from the latest TAG_CHECK_VERSION message. It is written to the WEB_CODE preference
     * only when a download finishes or when nothing needs downloading, so after a failed download
     * the stored code still differs and the update is offered again.
     */
    private String _serverVersion = "";
    /**
     * Holds the splash logo added by showSplashLogo. Both TAG_GET_DEVICESINFO and
     * TAG_HTML_COMPLETE hide it.
     */
    RelativeLayout mLoadingLayout;
    /**
     * Built by initGameMsgHandler inside showMainUI. startService and onServiceStart post
     * TAG_ENTERGAME to it, so it has to exist before the server service is started.
     */
    private Handler mHandler;
    /**
     * Set by TAG_HTML_COMPLETE and cleared by onServiceStop. While false, update results and
     * service starts reload the page through TAG_ENTERGAME; while true, they only notify the
     * running page.
     */
    private boolean _isStartedGame = false;
    /**
     * Number of URLs queued for download, counting the manifest itself. It becomes the progress
     * dialog's maximum.
     */
    private int _needDownloadNum = 0;
    /**
     * The "CB" flag from the version check. When the game is already running, it decides whether
     * the page is told that no reload is coming.
     */
    private boolean _needCallBack =false;
    /**
     * Full URLs made of _BASE_WEB_URL plus a relative path. The list is rebuilt on every
     * file-version check and cleared after each finished download.
     */
    private List<String> downloadList = new ArrayList<String>();
    /**
     * Sum, in bytes, of the sizes that the remote manifest lists for outdated entries. Entries
     * missing from the local manifest add nothing to it. The total is compared against 2 MB by
     * dividing by 1024 twice.
     */
    private int downloadSize = 0;
    // Show wait dialog flag;
    public static final int progress_bar_type0 = 0; // download progress bar
    /**
     * Dialog id for the indeterminate "connecting" spinner shown while the remote manifest is
     * fetched.
     */
    public static final int progress_bar_type2 = 2;
    /**
     * Whichever ProgressDialog onCreateDialog built last. DownloadFileFromURL sets its maximum and
     * its progress.
     */
    private ProgressDialog pDialog;
    /**
     * True from onPreExecute to onPostExecute of a download. While set, SDK login requests are
     * ignored and showErrorMsgBox may offer to exit.
     */
    private boolean isDownloading = false;
    /**
     * Set when any file in the batch fails. onPostExecute then shows the error dialog and skips
     * the copy into release.
     */
    private boolean isDownloadError = false;
    public static Application application;
    private XWalkView mXWalkView;
    /**
     * Name of the version manifest. The local copy is read from html/release and the remote copy
     * is fetched from web/.
     */
    private final String RSYNC_FILE_NAME = "res_version_s.json";
    private String uuid ;
    private String imei ;
    private int netWorkType;
    private String devicesSysVer;
    private String devicesModel;
    /**
     * Resource root taken from the version check's "webRes". It is prefixed to each queued path
     * and stripped off again to build the save path.
     */
    public static String _BASE_WEB_URL = "";
    /**
     * Login throttle. TAG_SDK_LOGIN records the request time, and every SDK result callback and
     * onResume clear the flag.
     */
    private boolean u8LoginRequesting = false;
    private long u8LoginRequestingTime = 0;

    // 初始化提示文字
    private TextView txt;
    /**
     * Delay in milliseconds between rotations of the loading hint.
     */
    private int textTime = 1000;
    /**
     * Separate from mHandler; it only schedules the rotating hint text.
     */
    Handler handler = new Handler();
    private int txt_index = 0;
    /**
     * Hints cycled in order by runnable. The index wraps with modulo, so the 16th tick shows the
     * first string again.
     */
    private int[] txtArr = new int[] {
            R.string.H5gameLib_game_initing1, R.string.H5gameLib_game_initing2,
            R.string.H5gameLib_game_initing3, R.string.H5gameLib_game_initing4,
            R.string.H5gameLib_game_initing5, R.string.H5gameLib_game_initing6,
            R.string.H5gameLib_game_initing7, R.string.H5gameLib_game_initing8,
            R.string.H5gameLib_game_initing9, R.string.H5gameLib_game_initing10,
            R.string.H5gameLib_game_initing11, R.string.H5gameLib_game_initing12,
            R.string.H5gameLib_game_initing13, R.string.H5gameLib_game_initing14,
            R.string.H5gameLib_game_initing15 };
    // 每隔textTime毫秒切换一次提示文字
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The next tick is posted before setText, so the rotation keeps going even if
                // updating the text throws.
                handler.postDelayed(this, textTime);
                // txt_index grows without bound and the modulo maps it into range, e.g. index 17
                // shows txtArr[2].
                txt.setText(txtArr[txt_index % txtArr.length]);
                txt_index++;
                System.out.println("do...");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(GAME_TAG, "onCreate");
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		this.mContext = getApplicationContext();
		// These two are assigned before super.onCreate runs, so any use of them there already sees
		// these values.
		INSTALL_DIR = getFilesDir().getAbsolutePath() + "/www";

		calledFromRuntime = true;
		super.onCreate(savedInstanceState);
		Log.e("CurrThread-Name::", Thread.currentThread().getName());
		
		// A window feature must be requested before setContentView, so this call stays ahead of
		// the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.activity_main);

		// The client key, user source and channel come from the SDK's per-channel parameters and
		// overwrite the ServerConfig values. judgeplat and the device-info JSON both read them
		// later.
		if (ServerConfig.OPEN_SDK) {
			SDKParams sdkParams = U8SDK.getInstance().getSDKParams();
			// Only logged here; initSDK reads GAME_AFTER_SDK_INIT again to choose when initGame
			// runs.
			String _com_game_afterSDKInit = sdkParams.getString("GAME_AFTER_SDK_INIT");
			ServerConfig.ClientKey = sdkParams.getString("GAME_CLIENT_KEY");
			ServerConfig.UserFrom = sdkParams.getString("GAME_USER_FROM");
			ServerConfig.Channel = sdkParams.getString("GAME_CHANNEL");
			Log.d(GAME_TAG, "GAME_AFTER_SDK_INIT = " + _com_game_afterSDKInit);
			Log.d(GAME_TAG, "GAME_CLIENT_KEY = " + ServerConfig.ClientKey);
			Log.d(GAME_TAG, "GAME_USER_FROM = " + ServerConfig.UserFrom);
			Log.d(GAME_TAG, "GAME_CHANNEL = " + ServerConfig.Channel);
		}
		// Must run after ClientKey is assigned above, because it switches on that value.
		judgeplat();
		txt = (TextView) findViewById(R.id.textViewState);
		// Starts the rest of startup. With no network, the app stops at a dialog; otherwise it
		// goes on to initSDK.
		checkNetwork();
	}
	/**
	 * Sets channel flags according to the client key. The flags are later sent to the page in
	 * TAG_GET_DEVICESINFO. An unmatched key leaves every flag at its ServerConfig value, and two
	 * different keys set the same ifYaowan flag.
	 */
	private void judgeplat() {
		Log.d(GAME_TAG,"判断平台");
		switch (ServerConfig.ClientKey) {
				// 应用宝
			case "80551":
				ServerConfig.ifYsdk="1";
				Log.d(GAME_TAG,"是应用宝"+ServerConfig.ifYsdk);
				// Only this key also overrides the login version that the page receives.
				ServerConfig.BASE_LOGINVERSION = "12552";
				Log.d(GAME_TAG,"是应用宝"+ServerConfig.BASE_LOGINVERSION);
				break;
			case "81951":
				// 要玩
				ServerConfig.ifYaowan="1";
				Log.d(GAME_TAG,"是要玩或taptap"+ServerConfig.ifYaowan);
				break;
			case "82351":
				// pps
				ServerConfig.If_pps="1";
				Log.d(GAME_TAG,"是pps"+ServerConfig.If_pps);
				break;
			case "82551":
				// taptap
				ServerConfig.ifYaowan="1";
				Log.d(GAME_TAG,"是要玩或taptap"+ServerConfig.ifYaowan);
				break;
		}
	}
	/**
	 * Reached either directly from initSDK or from SDK result code 1. A positive versionCode shows
	 * that an earlier call got past this point, so a second trigger returns without running the
	 * setup twice.
	 */
	private void initGame() {
   	
    	if(versionCode>0)
    	{
    		Log.d(GAME_TAG, "initGame eeeed");
    		return;
    	}
    	
		// If the package lookup fails, versionCode stays 0. The guard above then does not block a
		// repeat, and the PACK_RELEASE_0 preference key is used.
		try {
			versionCode = getPackageManager().getPackageInfo(this.getPackageName(),
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
    	Log.d(GAME_TAG, "versionCode: " + versionCode);

    	// Installation must come first, because showMainUI checks files under INSTALL_DIR to
    	// decide whether release.zip still needs extracting.
    	checkInstallation();
    	showMainUI();
	}
    /**
     * Extracts content.zip only when INSTALL_DIR does not exist yet, which is normally the first
     * launch. Later launches skip this step entirely.
     */
    private void checkInstallation() {
        if (!(new File(INSTALL_DIR).exists())) {
            new File(INSTALL_DIR).mkdirs();
            HashMap<String, Integer> fnMap = new HashMap<String, Integer>();
            {
                try {
                    // Extraction failures are only logged. The directory has already been created,
                    // so this step will not run again on the next launch.
                    extractZip(getAssets().open("content.zip"), INSTALL_DIR,
                            fnMap);
                } catch (IOException e) {
                    Log.e(GAME_TAG, e.getMessage());
                }
            }
        }
    }
    
    /**
     * Defines the main-thread dispatcher for every HandlerMsgTag. Messages come from the page
     * bridge, ServerHttpClient, the service callbacks and this class itself. Several cases post
     * follow-up tags, so the update flow runs as CHECK_VERSION, then CHECK_FILE_VERSION, then
     * either NO_FILES_UPDATE or a download, and finally ENTERGAME.
     */
    private void initGameMsgHandler() {
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) 
            {
                String param = "";
                switch (msg.what) {
                    case HandlerMsgTag.TAG_ENTERGAME: // 加载
                        showStateTxt(false);
                        // The page is served by the running PawServer, so the URL is built from
                        // that server's current port.
                        final PawServerService service = BuildOwnPawServerService.getService();
                        final String port = "p>" + service.getPawServer().serverPort;
                        Log.d(GAME_TAG, port);    
                        // The screen size from showMainUI is appended as webW and webH; on a
                        // 1920x1080 device the query ends with webW=1920&webH=1080.
                        String tempLocalServerStr = "http://localhost:" + service.getPawServer().serverPort +
                            "/release/index.html?xwalk=1&v=2&webParam=1";
                        
                        mXWalkView.load(tempLocalServerStr +
                                "&webW=" +  devicesW + "&webH=" +  devicesH, null);
                        
                        break;
                    case HandlerMsgTag.TAG_RELOADGAME:
                        mXWalkView.reload(1);
                        break;
        
                    case HandlerMsgTag.TAG_GET_DEVICESINFO:
                        // The device-info request comes from the loaded page, so the splash layout
                        // can be dropped at this point.
                        mLoadingLayout.setVisibility(View.GONE);
                        final JSONObject obj = new JSONObject();
                        try {
                            obj.put("uuid", uuid);
                            obj.put("imei", imei);
                            obj.put("HttpMainSerever", ServerConfig.BASE_HTTPMAINSERVER);
                            obj.put("LoginVersion", ServerConfig.BASE_LOGINVERSION);
                            // Tells the page whether channel SDK login verification is active: "1"
                            // when OPEN_SDK is set.
                            obj.put("thirdParty", ServerConfig.OPEN_SDK ? "1" : "0");//是否进行第三方登录验证
                            obj.put("LM", "3");
                            obj.put("ClientKey", ServerConfig.ClientKey);
                            obj.put("UserFrom", ServerConfig.UserFrom);
                            obj.put("Channel", ServerConfig.Channel);

							obj.put("sysVer", devicesSysVer);//系统
							obj.put("deviceModel", devicesModel);
							obj.put("ysdk", ServerConfig.ifYsdk);//是否应用宝
							obj.put("ifYaowan", ServerConfig.ifYaowan);//是否要玩或taptap
							obj.put("ifpps", ServerConfig.If_pps);//是否是pps

                            // Maps the network type to the code the page expects: WiFi gives 1, 3G
                            // and 4G give 3, 2G gives 5, and any other type keeps the default 4.
                            int tempnet=4;
                            switch (netWorkType)
                            {
                                case CommonUtils.NETWORK_2G:
                                    tempnet=5;
                                    break;
                                case CommonUtils.NETWORK_3G:
                                    tempnet=3;
                                    break;
                                case CommonUtils.NETWORK_4G:
                                    tempnet=3;
                                    break;
                                case CommonUtils.NETWORK_WIFI:
                                    tempnet=1;
                                    break;
                            }
                            obj.put("net", tempnet);
                            obj.put("imei", imei);
                            // A notice cached by ServerHttpClient is passed along as a JSON
                            // string, and only when one exists.
                            JSONObject noticeTmp = ServerHttpClient.getInstance().getNoticeInfoTmp();
                            if(noticeTmp!=null)
                            {
                                obj.put("noticeInfo", noticeTmp.toString());
                            }
                        } catch(JSONException e){
                            e.printStackTrace();
                        }

                        // obj.toString() is valid JSON, so it can be pasted straight into the
                        // JavaScript call as an object literal.
                        callJavascript(CAllJS_CONSTANT.GET_DEVICES_INFO, obj.toString());
                        break;
                    case HandlerMsgTag.TAG_URL_OPEN: // 打开外部链接
                    	// msg.obj must be a URI string; it opens in whatever app handles
                    	// ACTION_VIEW for it.
                    	param = msg.obj.toString();
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
                        startActivity(intent2);
                        break;
                    case HandlerMsgTag.TAG_CHECK_FILE_VERSION:
                        Log.d(GAME_TAG, "HandlerMsgTag.TAG_CHECK_FILE_VERSION");
                        // msg.obj is the remote manifest. It maps each relative path to an array
                        // of [version, size in bytes]. An empty or missing manifest ends the
                        // update flow here.
                        JSONObject remoteVersionJson = (JSONObject) msg.obj;
                        if(remoteVersionJson ==null || remoteVersionJson.length()<=0)
                        {
                            Log.d(GAME_TAG, "remoteVersionJson empty");
                            break;
                        }
                        // The local manifest sits with the installed release, so it reflects the
                        // files that were last copied in.
                        File file = new File(INSTALL_DIR + "/html/release/" + RSYNC_FILE_NAME);
                        // 读取本地
                        String localStr = readFile(file);
                        try {
                            // If the local manifest is unreadable or empty, nothing else happens
                            // for this check: no download and no TAG_NO_FILES_UPDATE.
                            if(localStr !=null && localStr.length()>0)
                            {
                                JSONObject localJson = new JSONObject(localStr);
                                boolean bResUpdate = false;
                                long localRSync = 0;
                                long remoteRSync = 0;

                                // Both are reset so that a new check does not add to an earlier,
                                // unfinished list.
                                downloadList.clear();
                                downloadSize = 0;
                                Iterator it = remoteVersionJson.keys();
                                while (it.hasNext()) {
                                    final String webURL = (String) it.next();
                                    try {

                                        // Index 0 is the version number and index 1 is the byte
                                        // size of the remote file.
                                        remoteRSync =   remoteVersionJson.getJSONArray(webURL).getInt(0);
                                        int webSize =  remoteVersionJson.getJSONArray(webURL).getInt(1);
                                        localRSync = localJson.getJSONArray(webURL).getInt(0);
                                        // A file is queued when its local version is 0 or older.
                                        // For example, remote [5, 2048] against local [4, ...]
                                        // adds 2048 to downloadSize and queues the file, while
                                        // local [5, ...] skips it.
                                        if (localRSync == 0 || localRSync < remoteRSync) {
                                            downloadSize +=webSize;
                                            // The manifest's own entry is not queued here. It only
                                            // records that the manifest changed, so that it can be
                                            // appended last.
                                            if (webURL.equals(RSYNC_FILE_NAME)) {
                                                bResUpdate = true;
                                            } else {
                                                downloadList.add(_BASE_WEB_URL +webURL);
                                            }
                                        }
                                    }
                                    catch(JSONException e)
                                    {
                                        // Reached when either manifest lacks the key or has a
                                        // malformed entry. The file is then queued without adding
                                        // its size.
                                        downloadList.add(_BASE_WEB_URL +webURL);
                                    }
                                }
                                // The manifest is downloaded after every content file, so the new
                                // version numbers are copied in only together with the files they
                                // describe.
                                if (bResUpdate || downloadList.size()>0) {
                                    downloadList.add(_BASE_WEB_URL +RSYNC_FILE_NAME);
                                }
                                _needDownloadNum = downloadList.size();
                                Log.d(GAME_TAG, "DownloadNum=" + _needDownloadNum);
                                confirmDownload();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case HandlerMsgTag.TAG_CHECK_VERSION:
                        // Reads the server web code, the resource root and the callback flag. If
                        // one key is missing, the later fields keep their previous values.
                        final JSONObject webCodeJSON = (JSONObject)msg.obj;
                        try {


                            _serverVersion = webCodeJSON.getString("webcode");
                            _BASE_WEB_URL = webCodeJSON.getString("webRes");
                            // Removing "web/" gives the HTTP client the parent of the resource
                            // root, so the relative request "web/res_version_s.json" below
                            // resolves inside that root.
                            ServerHttpClient.BASE_URL = _BASE_WEB_URL.replace("web/","");
                            _needCallBack = webCodeJSON.getBoolean("CB");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The same web code as the last finished update means there is nothing to
                        // fetch. Any other value, including an empty stored code on first run,
                        // goes on to fetch the remote manifest.
                        String lastCode = getSharedPreferences("SP", Context.MODE_PRIVATE)
                                .getString("WEB_CODE","");
                        if(lastCode.equals(_serverVersion)) {
                            Log.d(GAME_TAG, "NO_FILES_UPDATE");
                            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_NO_FILES_UPDATE);
                            break;
                        }

                        // 更新包的列表
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ServerHttpClient.getInstance()
                                .get("web/" + RSYNC_FILE_NAME,
                                        null, new JsonHttpResponseHandler() {

                                            @Override
                                            public void onFailure(int statusCode,
                                                    Header[] headers,
                                                    String responseString,
                                                    Throwable throwable) {
                                                Log.d(GAME_TAG, "get res_version.json fail ");
                                                super.onFailure(statusCode, headers,
                                                        responseString, throwable);
                                            }

                                            @Override
                                            public void onStart() {
                                                // The connecting spinner is shown at request start
                                                // and dismissed in onFinish, which runs after either
                                                // success or failure.
                                                showDialog(progress_bar_type2);
                                                super.onStart();
                                            }

                                            @Override
                                            public void onFinish() {
                                                super.onFinish();
                                                dismissDialog(progress_bar_type2);
                                            }

                                            @Override
                                            public void onSuccess(int statusCode,
                                                    Header[] headers,
                                                    final JSONObject response) {
                                                super.onSuccess(statusCode, headers,
                                                        response);
                                                Log.d(GAME_TAG,
                                                        "get res_version.json onSuccess " + statusCode);
                                                // Only a 200 response continues the update. Other
                                                // success codes and failures only log or do nothing,
                                                // so the game is not entered from this path.
                                                if (statusCode == 200) {
                                                    Message msg = new Message();
                                                    msg.what = HandlerMsgTag.TAG_CHECK_FILE_VERSION;
                                                    msg.obj = response;
                                                    mHandler.sendMessage(msg);
                                                }
                                            }
                                        });
                            }
                        });

                        break;
                    case HandlerMsgTag.TAG_NO_FILES_UPDATE: // 无文件需要更新
                        
                        // Before the game is running, "no update" means load the page now. After
                        // it is running, the page is only told, and only when the server asked for
                        // a callback.
                        if(!_isStartedGame) {
                            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_ENTERGAME);
                        }
                        else{
                        if(_needCallBack)
                            callJavascript(CAllJS_CONSTANT.DEVICES_ON_NO_FILE_PDATE, "{}");
                        }
                        break;
                    case HandlerMsgTag.TAG_SDK_LOGIN: // 登录
						// A login request is ignored while an earlier one is pending and less than
						// 5 seconds old. For example, a request at 10000 ms blocks repeats up to
						// 15000 ms; a request at 15001 ms goes through.
						long nowTime=System.currentTimeMillis();
						Log.d(GAME_TAG, "nowTime="+nowTime);
						if (u8LoginRequesting
								&& nowTime <=u8LoginRequestingTime+5000 )
						{
							Log.d(GAME_TAG, "return");
							return;
						}
						Log.d(GAME_TAG, "login()");
                        // No login is started during a resource download.
                        if (isDownloading)
							return;
                        u8LoginRequestingTime=nowTime;
						u8LoginRequesting = true;
                        // U8User calls are run on the SDK's main thread. The result arrives
                        // through the IU8SDKListener callbacks set up in initSDK.
                        U8SDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                U8User.getInstance().login();
                            }

                        });
                        break;
                    case HandlerMsgTag.TAG_SDK_PAY: // 支付
                    	// msg.obj carries the page's pay request as a JSONObject; pay turns it
                    	// into PayParams.
                    	final JSONObject payObj = (JSONObject)msg.obj;
                    	pay(payObj);
                        break;
                    case HandlerMsgTag.TAG_SDK_SUBMIT_DATA: // 提交sdk数据
                        final JSONObject logObj = (JSONObject)msg.obj;
                        sumitSDKData(logObj);
                        break;
                        
                    case HandlerMsgTag.TAG_SDK_CHECK_TOKEN: // 重新发送登录信息
                        // Resends the last successful login JSON saved by onAuthResult. This
                        // covers a login that finished before the page was running. An empty token
                        // means no login has succeeded yet, so nothing is sent.
                        if(u8Token.length() > 0){
                        	callJavascript(CAllJS_CONSTANT.SDK_LOGIN_SUCESS,u8Token);
                        	
                        }
                        
                        break;
                        
                    case HandlerMsgTag.TAG_EXIT_GAME: // 退出游戏

                    	doExit();
                        break;
                        
                    case HandlerMsgTag.TAG_HTTP_TIMEOUT_1: // 重连对话框
                        showReconnectDialog();
                        break;

                    // The page reports that it has loaded. From now on, updates and SDK events
                    // notify the page instead of reloading it.
                    case HandlerMsgTag.TAG_HTML_COMPLETE: // 游戏已启动
                        _isStartedGame = true;
                        if(mLoadingLayout!=null)
                            mLoadingLayout.setVisibility(View.GONE);
                        Log.d(GAME_TAG,"判断平台1");
                        ServerHttpClient.getInstance().getNoticeAndUpdateInfo();
                        break;

					// Account switching is done by logging out through the SDK; the page hears
					// about it from onLogout.
					case HandlerMsgTag.TAG_SDK_SWITCH: // 切换帐号
						Log.d(GAME_TAG, "TAG_SDK_SWITCH");
						U8SDK.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								U8User.getInstance().logout();
							}
						});
						break;
					default:
                        break;
                }  
                super.handleMessage(msg);  
            }
            
        };
    }

	/**
	 * Collects device data, creates the message handler and the JS bridge, and then either unpacks
	 * release.zip or starts the local server straight away. Both paths end in onServiceStart,
	 * which loads the page.
	 */
	private void showMainUI()
	{
		// 获取设备信息
		DeviceUuidFactory duuid = new DeviceUuidFactory(this);
		uuid = duuid.getMdUUid();
		imei = duuid.getImei();

		devicesW = duuid.getDeviceWidth();
		devicesH = duuid.getDeviceHeight();
        devicesSysVer = duuid.getSystemVersion();
        devicesModel = duuid.getDeviceModel();
		netWorkType = CommonUtils.getNetWorkType(this);
		mLoadingLayout= (RelativeLayout) this.findViewById(R.id.loadingLayout);
		// messageHandler is the handler registered with the server service below, while mHandler
		// carries the game tags.
		messageHandler = new MessageHandler(this);

		mXWalkView = (XWalkView) findViewById(R.id.activity_main);
		XWalkPreferences.setValue("remote-debugging", true);

		// Must come before unpacRelease or startService, because both end up posting to mHandler.
		initGameMsgHandler();

		showSplashLogo();
		Log.d(GAME_TAG, "TTTTT1");
		// The listener registration makes onServiceStart and onServiceStop call back into this
		// activity.
		BuildOwnPawServerService.setActivityHandler(messageHandler);
		BuildOwnPawServerService.setActivity(this);
		BuildOwnPawServerService.registerServiceListener(this);
		
		AndroidBug5497Workaround.assistActivity(MainActivity.this);
        // The preference key includes the app version code, e.g. PACK_RELEASE_12. A newly
        // installed version finds 0 and re-extracts release.zip once, after which unpacRelease
        // stores 1.
        int isUnpacRelease = getSharedPreferences("SP", Context.MODE_PRIVATE)
                .getInt("PACK_RELEASE_" + versionCode, 0);
		Log.d(GAME_TAG, "PACK_RELEASE_" + versionCode +":"+isUnpacRelease);
		// A missing index.html also forces extraction, even if the preference says this version
		// was already unpacked.
		if(!new File(INSTALL_DIR + "/html/release", "index.html").exists() ||
				isUnpacRelease != 1){
			Log.d(GAME_TAG, "initing");
			new unpacRelease().execute();
		} else {
			Log.d(GAME_TAG, "inited");
			startService();
		}
		// The page reaches this class through the "Android" object. WebAppInterface posts to
		// mHandler, which is why the handler is set before the interface is added.
		WebAppInterface wai = new WebAppInterface();
		wai.setHandler(mHandler);
		ServerHttpClient.getInstance().setHandler(mHandler);
		mXWalkView.addJavascriptInterface(wai, "Android");
		mXWalkView.setBackgroundColor(getResources().getColor(R.color.game_bg_color));
		Log.d(GAME_TAG, mXWalkView.getXWalkVersion());
		// Step 1 is logged with the device uuid as soon as the UI is set up.
		ServerHttpClient.getInstance().sendLog(1,uuid);
	}

	/**
	 * Adds an asset logo to the loading layout and fades it in. If the asset cannot be read, an
	 * empty ImageView is still added.
	 */
	private void showSplashLogo() {

		ImageView imageView = new ImageView(this);
		try {
			InputStream is = getAssets().open("splash_logo.png");
			Drawable png = Drawable.createFromStream(is, null);
			imageView.setImageDrawable(png);
			is.close();
		} catch (IOException ex) {
		}

		// The logo is scaled from a 1136x640 design, so on that screen it is exactly 421x254. On
		// 1920x1080 the integer math gives 1920*421/1136 = 711 and 1080*254/640 = 428.
		final int logoW = devicesW * 421 / 1136;
		final int logoH = devicesH * 254 / 640;
		
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(logoW, logoH);
		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		imageView.setLayoutParams(mLayoutParams);
		mLoadingLayout.addView(imageView);

		// The logo fades in from transparent to opaque over 2.5 seconds with an accelerating
		// curve. The end callback only logs.
		AlphaAnimation mAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAnimation.setInterpolator(new AccelerateInterpolator());
		mAnimation.setDuration(2500);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				Log.d(GAME_TAG, "TTTTT0");
				
				return;
			}

			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationStart(Animation animation) {

			}
		});
		imageView.startAnimation(mAnimation);
	}

	/**
	 * true shows the hint and starts the rotation after one textTime delay; false hides it and
	 * cancels any pending tick. Showing twice without hiding posts a second chain of ticks.
	 */
	private void showStateTxt(boolean show) {
		if (txt != null) {
			txt.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
		if (show) {
			handler.postDelayed(runnable, textTime);
		} else {
			handler.removeCallbacks(runnable);
		}
	}
	

	/**
	 * Managed dialogs are built here once per id and reused by later showDialog calls for that id,
	 * so the spinner or bar style chosen for type 0 depends on downloadSize at the first download.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case progress_bar_type0:
			pDialog = new ProgressDialog(this);
			// Under 2 MB, an indeterminate spinner is used; otherwise a horizontal bar counts
			// finished files. For example, 3,145,728 bytes is 3.0 MB and gets the bar.
			float mb = downloadSize / 1024f /1024f;
			if( mb<2){
				pDialog.setMessage(mContext.getString(R.string.H5gameLib_game_loading));
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setIndeterminate(true);
			}else{
				pDialog.setMessage(mContext.getString(R.string.H5gameLib_game_downloading));
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setIndeterminate(false);
			}
			
			
			
			pDialog.setMax(100);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		case progress_bar_type2:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(mContext.getString(R.string.H5gameLib_game_connecting));
			pDialog.setIndeterminate(true);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(true);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

    /**
     * Downloads every queued URL one after another into html/release_update, reporting the number
     * of finished files as progress. If every file arrives, it moves them into html/release and
     * either reloads the page or notifies it.
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

    	@Override
    	protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type0);
			// The maximum is the file count, so progress runs from 1 to _needDownloadNum as each
			// file finishes.
			pDialog.setMax(_needDownloadNum);
			isDownloading = true;
			isDownloadError = false;
        }
    	
    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		pDialog.setProgress(progress[0]);
    		Log.d(TAG, "progress " + progress[0]);
    	}
    	

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream is = null;
            OutputStream os = null;
            try {
                // Files are fetched in list order, so the manifest appended last arrives last. The
                // first exception ends the whole loop.
                for(int i = 0 ;i<f_url.length; i++ )
                {
                    URL url = new URL(f_url[i]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    conection.getContentLength();

                    // download the file
                    is = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream
                    String Data=f_url[i].replace(_BASE_WEB_URL,"");
                    // The save path mirrors the remote layout: removing _BASE_WEB_URL from the URL
                    // leaves the relative path under release_update.
                    String savePath=INSTALL_DIR + "/html/release_update/"+Data;
                    Log.d(GAME_TAG, "Data::"+Data);
                    // Any name that resolves outside release_update, for example one containing
                    // "../", is refused. The IOException ends the batch as a download error.
                    if (!isInsideFolder(new File(INSTALL_DIR + "/html/release_update/"), new File(savePath))) {
                        throw new IOException("Invalid file name: " + Data);
                    }
                    // Creates any nested directories that the relative path needs before the file
                    // is opened.
                    new File(savePath).getParentFile().mkdirs();
                    os = new FileOutputStream(savePath);

                    byte data[] = new byte[1024];

                    while ((count = is.read(data)) != -1) {
                       os.write(data, 0, count);
                    }

                    os.flush();
                    os.close();
                    is.close();

                    // Reports files completed so far, e.g. 3 after the third URL.
                    publishProgress(i + 1);

                }

            } catch (Exception e) {
                // The batch stops at the first failure. The already staged files stay in
                // release_update, and isDownloadError makes onPostExecute show the error dialog.
                Log.e(GAME_TAG, e.getMessage());
                dismissDialog(progress_bar_type0);
                isDownloadError = true;
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String file_url) {
        	
        	// Runs on the UI thread after every URL has been tried, or after the first failure.
        	isDownloading = false;
            dismissDialog(progress_bar_type0);
        	
            if(isDownloadError){
            	showDownErrorDialog();
            	return;
            }

            // The cache is cleared so that a reload picks up the replaced files instead of cached
            // copies.
            mXWalkView.clearCache(true);
            File oldFile =new File(INSTALL_DIR + "/html/release_update/");
            File newFile =new File(INSTALL_DIR + "/html/release/");
            try {
				// The order matters: copy over release, delete the staging folder, then store the
				// new web code. If the copy throws, the web code is not stored, so the next
				// version check offers the update again.
				CommonUtils.copyFolder(oldFile,newFile);
                FileUtils.recursivelyDeleteFile(oldFile);
                SharedPreferences sp = getSharedPreferences("SP",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("WEB_CODE",_serverVersion);
                editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
				showDownErrorDialog();
				return;
			}
            // Updates under 2 MB are applied without reloading the page, unless index.html is
            // among them. For example, a 1 MB batch of scripts notifies the running page, while a
            // 1 MB batch containing index.html reloads it.
            boolean needRestart = true;
            float webMb = downloadSize / 1024f / 1024f;
            Log.d(GAME_TAG, "_isStartedGame=" + _isStartedGame);
            Log.d(GAME_TAG, "_needCallBack=" + _needCallBack);
            if(webMb<2){
                needRestart = false;
                Log.d(GAME_TAG, "少于2M不重启");
            }

            // 检查是否包含重要文件
            if(downloadList.size()>0){
                if(downloadList.contains(_BASE_WEB_URL+"index.html")) {
                    needRestart = true;
                    Log.d(GAME_TAG, "更新列表包含重要文件需重启");
                }
            }

            if (needRestart) {
                downloadList.clear();
                mHandler.sendEmptyMessage(HandlerMsgTag.TAG_ENTERGAME);
            }else{
            	downloadList.clear();
                // Without a reload, a running game only gets a notice when the server asked for
                // one. A game that never finished loading is entered now.
                if(_isStartedGame){
                    if(_needCallBack) {
                        callJavascript(CAllJS_CONSTANT.DEVICES_ON_NO_FILE_PDATE, "{}");
                        Log.d(GAME_TAG, "CAllJS_CONSTANT.DEVICES_ON_NO_FILE_PDATE");
                    } else {
                        Log.d(GAME_TAG, "download finished pass");
                    }
                }else{
                    mHandler.sendEmptyMessage(HandlerMsgTag.TAG_ENTERGAME);
                    Log.d(GAME_TAG, "sendEmptyMessage(0)");
                }
            }
        }

    }
	
	
	
	// 解压release.zip的后台任务
    private class unpacRelease extends AsyncTask<String, Void, String> 
    {
        /**
         * Extracts the bundled release.zip into html/ on a background thread. Failures are only
         * logged, and onPostExecute still marks the version as unpacked and starts the server.
         */
        @Override
        protected String doInBackground(String... f_url) 
        {
        	HashMap<String, Integer> fnMap = new HashMap<String, Integer>();
            try {
               	PawServerActivity.extractZip(getAssets().open("release.zip"), INSTALL_DIR + "/html/", fnMap);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            
            return null;
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
            // Runs on the UI thread before extraction: it shows the rotating hint and blocks the
            // exit key until extraction ends.
            showStateTxt(true);
        	disableBackKey = true;
        }
        
        @Override
        protected void onPostExecute(String file_url) {
            disableBackKey = false;
            
            Log.d(GAME_TAG, "解压完成");

            SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Marks this app version as unpacked, so showMainUI skips extraction next time as long
            // as index.html also exists.
            editor.putInt("PACK_RELEASE_" + versionCode,1);
            editor.commit(); 

            
            // Starting the server is what leads to onServiceStart and then to TAG_ENTERGAME, which
            // loads the page.
            startService();
            
        }
        
    }

    

    @Override
	protected void onSaveInstanceState(Bundle outState) 
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putBoolean("splashShown", true);
        // Only a splashShown marker is stored; the base class saves the rest of the state.
        super.onSaveInstanceState(outState);
    }

    @Override
	public void startService() 
    {
        // Check if service is running
        if(BuildOwnPawServerService.isRunning()) 
        {
        	// A server that is already running will not call onServiceStart again, so the page is
        	// loaded here directly.
        	Log.d(GAME_TAG, "ServerService.isRunning;");
            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_ENTERGAME);
            return;
        }
            
        // Start PawServerService
        Intent serviceIntent = new Intent(this, BuildOwnPawServerService.class);
        // The service reports back through onServiceStart once it is up.
        startService(serviceIntent);
        Log.d(GAME_TAG, "startService(serviceIntent);");
    }
    
    @Override
	public void stopService() 
    {
        // Stop PawServerService
        Intent serviceIntent = new Intent(getApplicationContext(), BuildOwnPawServerService.class);
        // The application context is used here so the call still works while the activity is
        // shutting down.
        stopService(serviceIntent);
        Log.d(GAME_TAG, "stopService(serviceIntent);");
    }

    @Override
    public void onServiceStart(boolean success) 
    {
    	// On success the page is loaded unless the game is already running. On failure the user is
    	// offered a restart of the service.
    	Log.d(GAME_TAG, "onServiceStart: " + success);
        if(success)
        {
            if(_isStartedGame)
            {

            }else{
                mHandler.sendEmptyMessage(HandlerMsgTag.TAG_ENTERGAME);
            }

        } else
        {
            Log.d(GAME_TAG, "p>" + BuildOwnPawServerService.getService().getPawServer().serverPort);

            // The dialog's button stops the service and starts it again, which leads back here
            // with a new result.
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.H5gameLib_tips)
                    .setMessage(R.string.H5gameLib_start_error)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	stopService();
                        	startService();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        
    }
    
    @Override
	public void onServiceStop(boolean success)
    {
    	// After the server stops, a later successful start reloads the page instead of treating
    	// the game as running.
    	_isStartedGame = false;
    	
    	Log.d(GAME_TAG, "onServiceStop: " + success);
    }
    
    private void showReconnectDialog()
    {
        // The dialog cannot be cancelled: "retry" asks ServerHttpClient for the notice and update
        // info again, and the other button exits.
        Log.d(GAME_TAG, "showReconnectDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("连接游戏服务器超时，是否重试？");
        builder.setPositiveButton("重连", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d(GAME_TAG,"判断平台3");
                ServerHttpClient.getInstance().getNoticeAndUpdateInfo();

            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doExit();
			}
        });

        builder.show();

    }

    private void showDownErrorDialog()
    {
    	// Confirming only closes the dialog. The staged files and the stored WEB_CODE stay as they
    	// were, so the game keeps its previous resources.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("下载资源失败");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doExit();
			}
        });

        builder.show();

    }
    
    private void showErrorMsgBox(int taskId)
    {
    	// Task id 5005 ends in a dialog that always exits. During a download, any id other than 0,
    	// -1 or 4 shows a network-change prompt whose "no" exits. Any other id shows nothing.
    	if(taskId == 5005)
    	{
    		new AlertDialog.Builder(this).setTitle(R.string.H5gameLib_tips)
				.setMessage("连接游戏服务器失败或服务器正在维护，请稍后重进")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doExit();
					}
				}).show();	
    	}
    	else if(isDownloading  && taskId!=0 && taskId!=-1 && taskId!=4){
    		new AlertDialog.Builder(this).setTitle(R.string.H5gameLib_tips)
			.setMessage(R.string.H5gameLib_game_networkchange)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doExit();
				}
			})
			.show();
    	}
    }
    
    public void callJavascript(int tag, String para)
    {
		// para is inserted as raw script text, so callers pass JSON object text such as "{}" or a
		// JSONObject's toString(). A plain string would have to be quoted by the caller.
		String commnad = "javascript:callXwalkJS("+tag+","+para+");";
		// Calls made before showMainUI creates the view are dropped silently.
		if (mXWalkView != null) {
			mXWalkView.evaluateJavascript(commnad, null);
		}
    }
    
	@Override
	protected void onStart() {
        Log.d(GAME_TAG, "onStart");
		// Each lifecycle callback is forwarded to the U8 SDK, as the SDK's plugins expect.
		U8SDK.getInstance().onStart();
		super.onStart();
	}

	@Override
	protected void onRestart() {
        Log.d(GAME_TAG, "onRestart");
		U8SDK.getInstance().onRestart();
		super.onRestart();
	}

	@Override
	protected void onResume() {

        Log.d(GAME_TAG, "onResume");
        // Coming back from an SDK login screen clears the login throttle, so the page can start
        // another login at once.
        u8LoginRequesting=false;
		super.onResume();
		U8SDK.getInstance().onResume();

		// The page hears about resume and pause only after it has finished loading.
		if(_isStartedGame)
			callJavascript(CAllJS_CONSTANT.DEVICES_ON_RESUME, "{}");
	}

	@Override
	protected void onPause() {
        Log.d(GAME_TAG, "onPause");
		U8SDK.getInstance().onPause();
		super.onPause();

        if(_isStartedGame)
            callJavascript(CAllJS_CONSTANT.DEVICES_ON_PAUSE, "{}");

        // Sends the accumulated log steps for this uuid whenever the activity pauses.
        ServerHttpClient.getInstance().logstepSend(uuid);
	}

	@Override
	protected void onStop() {
        Log.d(GAME_TAG, "onStop");
		U8SDK.getInstance().onStop();
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {

        Log.d(GAME_TAG, "onDestroy");
		// The local server is stopped and the listener removed when the activity is destroyed, so
		// no service callback reaches a dead activity.
		U8SDK.getInstance().onDestroy();
		super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
        
        stopService();
        BuildOwnPawServerService.unregisterServiceListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        Log.d(GAME_TAG, "onActivityResult");
		// SDK activity results are handed to the U8 SDK.
		U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
        Log.d(GAME_TAG, "onNewIntent");
		U8SDK.getInstance().onNewIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * 渠道是否有退出
	 * @return true 表示有退出框，false表示没有，需要游戏自己实现退出。
	 */
	public boolean isSupportExit() {
		return U8User.getInstance().isSupport("exit");
	}

	public void initSDK() {
		// Registers the SDK listener before init so that no early callback is missed. It then
		// initializes the SDK and push, and decides whether initGame runs now or waits for the
		// SDK's init-success result.
		U8SDK.getInstance().setSDKListener(new IU8SDKListener() {
            @Override
            public void onInitResult(InitResult resultEntity) {
                Log.d(GAME_TAG, "onInitResult");
            }

            
            @Override
            public void onAuthResult(final UToken authResult) {
                // Callbacks may arrive off the UI thread, so each one clears the login throttle
                // and moves any UI work onto the UI thread.
                u8LoginRequesting=false;
                MainActivity.this.runOnUiThread(new Runnable(){   
                    @Override
                    public void run() {   
                        Log.d(GAME_TAG, "onAuthResult="+authResult.toString());
                        // Closes the "logging in" dialog that result code 4 opened.
                        hideProgressDialog(MainActivity.this);
                        if (authResult.isSuc()) {
                            Log.d(GAME_TAG, "getSdkUserID :"+authResult.getSdkUserID());
                            Log.d(GAME_TAG, "getSdkUsername :"+authResult.getSdkUsername());
                            Log.d(GAME_TAG, "getUserID :"+authResult.getUserID());
                            Log.d(GAME_TAG, "getUsername :"+authResult.getUsername());

                            JSONObject loginObj = new JSONObject();

                            try {
                                // Builds the login JSON: a fixed pid, the SDK user id and the
                                // token. It is kept in u8Token whether or not the page is ready.
                                loginObj.put("pid", "4");
                                loginObj.put("u8PUid", authResult.getSdkUserID());
                                loginObj.put("u8token", authResult.getToken());
                            } catch(JSONException e){
                                e.printStackTrace();
                            }

                            // A page that is not running yet gets this token later, when it posts
                            // TAG_SDK_CHECK_TOKEN.
                            u8Token = loginObj.toString();
                            
                            if(_isStartedGame)
                                callJavascript(CAllJS_CONSTANT.SDK_LOGIN_SUCESS,loginObj.toString());
                        } else {
                            // 游戏异常逻辑
                            Toast.makeText(MainActivity.this, "获取Token失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }


            @Override
            public void onLoginResult(String result) {
                // Only clears the throttle. The token itself arrives through onAuthResult.
                u8LoginRequesting=false;
                Log.d(GAME_TAG, "The sdk login result is " + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                    }
                });

            }

			@Override
			public void onPayResult(PayResult resultEntity) {
				// Only shows a toast with the product id. The page is told about payments through
				// SDK_PAY_CALLBACK in onResult.
				final String msg = "支付成功,商品:" + resultEntity.getProductID();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(MainActivity.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onLogout() {
                Log.d(GAME_TAG, "onLogout");
                // The throttle is cleared so that the next login after a logout is not ignored.
                u8LoginRequesting=false;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MainActivity.this, "个人中心退出帐号成功",
								Toast.LENGTH_SHORT).show();
                        if(_isStartedGame) {
                            Log.d(GAME_TAG, "个人中心退出帐号成功SDK_SWITCH_SUCESS");
                            // With the If_pps flag set, the page gets the switch notice that skips
                            // login; every other channel gets the plain switch notice.
                            if(ServerConfig.If_pps.equals("1")){
                                callJavascript(CAllJS_CONSTANT.SDK_SWITCH_SUCESS_NO_LOGIN,"{}");
                            }else{
                                callJavascript(CAllJS_CONSTANT.SDK_SWITCH_SUCESS,"{}");
                            }


                        }
					}
				});
			}

			@Override
			public void onSwitchAccount(final String result) {
                Log.d(GAME_TAG, "onSwitchAccount"+result);
                u8LoginRequesting=false;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MainActivity.this, "切换帐号并登录成功",
								Toast.LENGTH_SHORT).show();
                        if(_isStartedGame)
                            callJavascript(CAllJS_CONSTANT.SDK_SWITCH_SUCESS,"{}");
					}
				});
			}

			@Override
			public void onSwitchAccount() {
                Log.d(GAME_TAG, "onSwitchAccount");
                u8LoginRequesting=false;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MainActivity.this, "切换帐号成功",
								Toast.LENGTH_SHORT).show();
                        if(_isStartedGame)
                            callJavascript(CAllJS_CONSTANT.SDK_SWITCH_SUCESS,"{}");
					}
				});
			}

			@Override
			public void onResult(final int code, final String msg) {
                u8LoginRequesting=false;

				// Result codes are handled on the SDK main thread. Only the codes listed here do
				// anything beyond logging.
				U8SDK.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Log.d(GAME_TAG,"监听 code:" + code );
						Log.d(GAME_TAG,"监听 onResult:" + msg );
						switch (code) {
						case 1:
							Log.d(GAME_TAG,"CODE_INIT_SUCCESS" );
							// This is the path that starts the game when GAME_AFTER_SDK_INIT is
							// set; initGame's own guard makes a repeat call harmless.
							initGame();
							break;
						case 2:
							Log.d(GAME_TAG,"CODE_INIT_FAIL" );
							break;
						case 4:
                            Log.d(GAME_TAG,"CODE_LOGIN_SUCCESS" );
                            Log.d(GAME_TAG,"sdk登陆验证成功" );
							// The dialog stays open until onAuthResult hides it.
							showProgressDialog(MainActivity.this,"正在登录游戏,请稍候...");
                            break;
						case 5:
							Log.d(GAME_TAG,"CODE_LOGIN_FAIL" );
							break;
						case 8:
							Log.d(GAME_TAG,"CODE_LOGOUT_SUCCESS" );
							U8Analytics.getInstance().logout();
							break;
						case 10:
                            // Codes 10, 11 and 33 all send the page a pay callback with an empty
                            // object, so the page can leave its payment wait state.
                            callJavascript(CAllJS_CONSTANT.SDK_PAY_CALLBACK, "{}");
							break;
						case 11:
                            callJavascript(CAllJS_CONSTANT.SDK_PAY_CALLBACK, "{}");
							Toast.makeText(U8SDK.getInstance().getContext(),
                                    "充值取消",
									Toast.LENGTH_LONG).show();
							break;
						case 23:
                            Log.d(GAME_TAG,"CODE_SHARE_SUCCESS" );
							Toast.makeText(MainActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
							break;
						case 24:
							Toast.makeText(MainActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
							break;
						case 33:
                            callJavascript(CAllJS_CONSTANT.SDK_PAY_CALLBACK, "{}");
							Toast.makeText(U8SDK.getInstance().getContext(),
                                    "充值取消",
									Toast.LENGTH_LONG).show();
							break;
						case 240001:
							Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
							break;
						case 909090:
							doExit();
							break;
						case 909091:
							// For this code the message carries a numeric task id, which decides
							// the dialog shown.
							int taskId = Integer.parseInt(msg);
							showErrorMsgBox(taskId);
							break;
						default:
						    Log.d(GAME_TAG,"message = "+msg);
							break;
						}
					}
				});
			}
		});

		// Init must come before onCreate and push; the listener registered above receives the
		// results of all three.
		U8SDK.getInstance().init(this);
		U8SDK.getInstance().onCreate();
        U8Push.getInstance().startPush();
		

        // True only when the SDK is on and the channel defines GAME_AFTER_SDK_INIT; then initGame
        // waits for result code 1. In every other case it runs right after SDK init.
        boolean GAME_AFTER_SDK_INIT = ServerConfig.OPEN_SDK ? U8SDK.getInstance().getSDKParams().getString("GAME_AFTER_SDK_INIT") != null : false;  
		
	    if(GAME_AFTER_SDK_INIT && ServerConfig.OPEN_SDK)
	    {
	    	Log.d(GAME_TAG, " initGame after sdk ");

	    }
	    else
	    {
	    	initGame();
	    	Log.d(GAME_TAG, " initGame with sdk ");
	    }
        
	}

	/**
	 * Requests an order id from the order URL on a background thread. It shows a waiting dialog
	 * meanwhile and passes the result, possibly null, to onGotOrder.
	 */
	class OrderTask extends AsyncTask<PayParams, Void, U8Order> {
		private String url;
		private PayParams payParams;

		public OrderTask(String url) {
			this.url = url;
		}

		@Override
		protected U8Order doInBackground(PayParams... params) {
			// The params are kept on the task so that onPostExecute can hand them to onGotOrder
			// together with the order.
			this.payParams = params[0];

			return U8OrderUtils.getOrder(url, payParams);
		}

		
		@Override
		protected void onPreExecute() {
			showProgressDialog(MainActivity.this,"正在获取订单号，请稍后...");
		}

		protected void onPostExecute(U8Order result) {
			hideProgressDialog(MainActivity.this);
			// The dialog is hidden before onGotOrder runs, whether or not an order came back.
			onGotOrder(payParams, result);
		};

	}

	/**
	 * Completes a payment once the order lookup returns. A null order stops here and tells the
	 * page, and a real order is written into the params before U8Pay.pay is called.
	 */
	public void onGotOrder(final PayParams params, final U8Order order) {
		Log.e("UniSDK", "Get Order Success");
		// 将获取到的订单号写入PayParams，用于支付成功之后的校验

		U8SDK.getInstance().runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// 获取订单失败时不支付
				if (order == null) {
					// Without an order the payment is not started, but the page still gets a pay
					// callback.
					Toast.makeText(MainActivity.this,
							"获取订单号失败", Toast.LENGTH_SHORT).show();
					callJavascript(CAllJS_CONSTANT.SDK_PAY_CALLBACK, "{}");
					return;
				}
				// The order's extension replaces the Extension value taken from the page's pay
				// request.
				params.setOrderID(order.getOrder());
				params.setExtension(order.getExtension());// 订单号及扩展字段

				// 开始支付
				U8Pay.getInstance().pay(params);
			}
		});

	}

	/**
	 * Safe to call when no dialog is open. The activity parameter is not used.
	 */
	private void hideProgressDialog(Activity activity) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * At most one loading dialog at a time. It is shared by the login and order flows.
	 */
	private ProgressDialog loadingDialog = null;

	private void showProgressDialog(final Activity activity,
			final String msg) {
		// While a dialog is already showing, a second call changes nothing, not even the message.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			loadingDialog.setMessage(msg);
			loadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
						}
					});

			loadingDialog.show();
		}
	}

	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;

	public void exit() {
		// Two presses within 2 seconds exit. For example, presses at 5000 ms and 6500 ms exit,
		// while presses at 5000 ms and 7500 ms show the toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(),
                    R.string.H5gameLib_game_exitConfirm,
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			doExit();
		}
	}
	
	/**
	 * Sends the pending log step, stops the local server, and ends the process. System.exit means
	 * nothing after this call runs.
	 */
	private void doExit()
	{
		ServerHttpClient.getInstance().logstepSend(uuid);

		stopService();
		BuildOwnPawServerService.unregisterServiceListener(MainActivity.this);
		finish();
		System.exit(0);
	}
	
    /**
     * Entry point of startup after onCreate. With no network, the only choice is a dialog that
     * closes the app; otherwise initSDK starts the SDK and game setup.
     */
    public void checkNetwork()
	{
    	if(!CommonUtils.isNetworkAvailable(this)){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.H5gameLib_game_no_network);
        	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        		@Override
                public void onClick(DialogInterface dialog, int which) {
					finish();
					System.exit(0);
        		}
        	});
        	builder.show();
    	}else{
    		initSDK();
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("U8SDK", "OnKeyDown:" + keyCode);
		// 返回键：询问用户是否退出游戏，而不是直接退出

        if (keyCode == KeyEvent.KEYCODE_BACK) {


            ServerHttpClient.getInstance().logstepSend(uuid);

            // During extraction, a toast is shown and the code falls through to return false,
            // leaving the key to the default handling.
            if(disableBackKey)
            {
                Toast.makeText(getApplicationContext(),
                        "游戏初始化中，稍后再操作", Toast.LENGTH_SHORT).show();
            }
            else
			{
				// The SDK's exit is used only when the channel supports one and the SDK is on;
				// otherwise exit() asks for a second press.
				if(isSupportExit() && ServerConfig.OPEN_SDK)
				{
					Log.d("U8SDK", "u8exit:" + keyCode);
					U8User.getInstance().exit();
				}
				else
				{
					Log.d("U8SDK", "h5exit:" + keyCode);
					exit();
				}

				return true;
			}
		}
		return false;
	}

    // 检查需要更新的资源
    private void confirmDownload()
    {
    	// Under 2 MB, the download starts without asking. Larger updates ask first, and declining
    	// exits the app. An empty list records the server web code and continues as "no update".
    	if(downloadList.size() >0)
    	{
    		float mb = downloadSize / 1024f / 1024f;
    		if( mb<2)
    		{
    			doDownload();
    		}
    		else
    		{
    			String msg;
    			// The message depends on the network type: WiFi gets the large-update note, and
    			// any other type gets the mobile-data warning. %.1f shows 3,145,728 bytes as 3.0.
    			if(netWorkType == CommonUtils.NETWORK_WIFI)
    			{
    				msg = String.format("本次更新需要%.1fM，是否更新（本次更新资源较大，建议在wifi环境下进行更新）？", mb);
    			}
    			else
    			{
    				msg =  String.format("本次更新需要%.1fM，您处在3G/4G环境下，继续更新可能产生较大流量消耗，是否继续下载？", mb);
    			}
                Log.d(GAME_TAG, "downloadSize="+downloadSize);
                Log.d(GAME_TAG, msg);
    			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.H5gameLib_tips)
    	                .setMessage( msg)
    	                .setIconAttribute(android.R.attr.alertDialogIcon)
    	                .setPositiveButton(R.string.H5gameLib_game_downloadyes, new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	doDownload();
    	                    }
    	                }).setNegativeButton(R.string.H5gameLib_game_downloadno,new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	doExit();
    	                    }
    	                }).show();
    		}
    		
    	}
    	else
    	{
    		// Nothing is outdated, so the server web code can be stored now. Later checks then
    		// stop at the WEB_CODE comparison without fetching the manifest.
    		SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("WEB_CODE",_serverVersion);
            editor.commit(); 
            mHandler.sendEmptyMessage(HandlerMsgTag.TAG_NO_FILES_UPDATE);
    	}
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. For example,
     * release_update/../x resolves outside the base and returns false.
     */
    private boolean isInsideFolder(File base, File target) throws IOException
    {
    	String basePath = base.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	// The separator is appended so that a sibling folder whose name only begins with the base
    	// name, such as release_update2, is not treated as inside.
    	return targetPath.startsWith(basePath + File.separator);
    }

    private void doDownload()
    {
    	// Snapshots the queue into an array; the task gets the URLs as its varargs.
    	String[] downLoadUrl = downloadList.toArray(new String[downloadList.size()]);
    	new DownloadFileFromURL().execute(downLoadUrl);
    }

    /**
     * Login JSON from the last successful onAuthResult, or empty if none has succeeded yet.
     */
    String u8Token="";

	// 从游戏页面传回的支付信息
	private void pay(final JSONObject payObj) {
		// Builds PayParams from the page's pay JSON on the SDK main thread and starts an OrderTask
		// with the U8_ORDER_URL meta-data. The payment itself begins in onGotOrder.
		U8SDK.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.d(GAME_TAG, "payObj = " + payObj.toString());
				
				int cash = 0; //商品金额
				String cashType = "";//商品编号  
				String serverId = "";//玩家当前的游戏服务器id 
				String userId = "";//玩家在游戏中的唯一id   
				String userNickname = "";//玩家昵称  
				@SuppressWarnings("unused") 
				String userLv = "";//	玩家等级  
				String userVipLv = "";//	Vip等级  
				String userCoin = "";//	玩家当前游戏币  
				@SuppressWarnings("unused") 
				String orderId = "";//	cp订单  
				String notifyUrl = "";//	服务器订单通知地址 
				String productName = ""; //商品名称
				String productDesc = "";//商品描述
				String extension = ""; // 订单号及扩展字段
				try{
					// Cash is parsed as a float and truncated, so "6.99" becomes 6. If any
					// required field is missing, parsing stops there and the later fields keep
					// their empty defaults.
					cash = (int) Float.parseFloat(payObj.getString("Cash"));
					cashType = payObj.getString("CashType");
					serverId = payObj.getString("ServerId");
					userId = payObj.getString("UserId");
					userNickname = payObj.getString("UserNickname");
					userLv = payObj.getString("UserLv");
					userVipLv =payObj.getString("UserVipLv");
					userCoin =payObj.getString("UserCoin");
					orderId =payObj.getString("OrderId");
					notifyUrl =payObj.getString("NotifyUrl");
					// The name, description and extension are optional: the first two default to
					// the same built-in label, and the extension defaults to empty.
					productName =payObj.has("ProductName") ? payObj.getString("ProductName") : "金币";
					productDesc =payObj.has("ProductDesc") ? payObj.getString("ProductDesc") : "金币";
					extension =payObj.has("Extension") ?  payObj.getString("Extension") : "";
				

				} catch(NumberFormatException e){
					e.printStackTrace();
				} catch(JSONException e){
					e.printStackTrace();
				}
				
				PayParams params = new PayParams();
				params.setBuyNum(1);
				// An empty coin value becomes 0. This parse is outside the try, so it relies on
				// UserCoin holding an integer string.
				params.setCoinNum(userCoin.length() > 0 ? Integer.parseInt(userCoin) : 0);
				params.setPrice(cash);
				params.setProductId(cashType);
				params.setProductName(productName);
				params.setProductDesc(productDesc);
				params.setRoleId(userId);
				// Buy count and role level are always 1 here, whatever the page sent.
				params.setRoleLevel(1);
				params.setRoleName(userNickname);
				params.setServerId(serverId);
				params.setServerName("");
				params.setVip(userVipLv);
				params.setExtension(extension);
				params.setPayNotifyUrl(notifyUrl);
			
				
				// 支付的时候，获取订单号
				final String orderUrl = SDKTools.getMetaData(MainActivity.this,
						"U8_ORDER_URL");
				// The order URL comes from the app's manifest meta-data, not from the page.
				Log.d("U8SDK", "the order url is " + orderUrl);
				Log.d("U8SDK", "the order url param NotifyUrl" + cash);
				new OrderTask(orderUrl).execute(params);

			}

		});
	}


	/**
	 * Joins the lines without newline characters. It returns "" for an empty file and null when
	 * the file cannot be opened or read, which includes a missing file.
	 */
	public static String readFile(File file) {

		String jsonStr = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String subStr;
			while ((subStr = br.readLine()) != null) {
				jsonStr += subStr;
			}
			br.close();
			return jsonStr;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			jsonStr = null;
		}
		
		return jsonStr;
	}
    
    // 向sdk提交玩家的数据
	private void sumitSDKData(final JSONObject logObj) {
		// Logs a step every time. SDK reporting happens only when the SDK is on, and only for
		// submitT 1 or 2, which map to data types 3 and 4. Any other value submits nothing.
		ServerHttpClient.getInstance().logstepSend(uuid);
		if (ServerConfig.OPEN_SDK) {

           
            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(GAME_TAG, "logObj = " + logObj.toString());
                     
                    UserExtraData extraData = new UserExtraData();
                    
                    try {
						// Both branches read the same fields. A missing field throws JSONException
						// before submitExtraData, so a partial record is never sent.
						if( logObj.getInt("submitT") == 1 )
						{
							extraData.setDataType(3);
							extraData.setRoleID(logObj.getString("UserId"));
							extraData.setRoleLevel(logObj.getString("UserLv"));
							extraData.setServerName(logObj.getString("ServerName"));
							extraData.setServerID(logObj.getInt("ServerID"));
							extraData.setRoleName(logObj.getString("NickName"));
							extraData.setRoleCreateTime(logObj.getInt("UserCreateTime"));
							U8User.getInstance().submitExtraData(extraData);
						}
						else if( logObj.getInt("submitT") == 2 )
						{
							extraData.setDataType(4);
							extraData.setRoleID(logObj.getString("UserId"));
							extraData.setRoleLevel(logObj.getString("UserLv"));
							extraData.setServerName(logObj.getString("ServerName"));
							extraData.setServerID(logObj.getInt("ServerID"));
							extraData.setRoleName(logObj.getString("NickName"));
							extraData.setRoleCreateTime(logObj.getInt("UserCreateTime"));
							U8User.getInstance().submitExtraData(extraData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                      
                 
                }
            });
		}
	}
}
