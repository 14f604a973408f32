package com.lorrafen.game;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.webkit.WebView;

import com.lorrafen.constant.ServerConfig;
import com.u8.sdk.U8SDK;

import de.fentelix.android.pawserver.PawServerActivity;
import de.fentelix.android.pawserver.PawServerService;

import com.sun.net.httpserver.HttpServer;

import gameserver.LoginServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as Start's host does; the login server is the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected LoginServer login;
    protected final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void prepare() throws Exception {
        Start.prepareDevice();
        ServerConfig.BASE_HTTPMAINSERVER = "http://127.0.0.1:" + freePort() + "/client_login_api.php";
        ServerConfig.ifYsdk = "0";
        ServerConfig.ifYaowan = "0";
        ServerConfig.If_pps = "0";
        ServerConfig.BASE_LOGINVERSION = "12551";
    }

    @After
    public void stopApp() {
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        U8SDK.getInstance().getSDKParams().clear();
    }

    /** Launches the shell against a login server that serves web at version csvt, until the page loads. */
    protected MainActivity launch(File web, int csvt) throws Exception {
        login = new LoginServer(web, csvt);
        login.start();
        ServerConfig.BASE_HTTPMAINSERVER = login.loginApiUrl();
        controller = Start.launch();
        activity = controller.get();
        services.addAll(Start.startRequestedServices());
        await(() -> shadowOf(web()).getLastLoadedUrl() != null);
        return activity;
    }

    /** Launches the shell and lets its page report HTML_COMPLETE, with no update to fetch. */
    protected MainActivity started() throws Exception {
        app().getSharedPreferences("SP", 0).edit().putString("WEB_CODE", "1").commit();
        launch(null, 1);
        call("{\"type\":\"HTML_COMPLETE\"}");
        await(() -> logged("NO_FILES_UPDATE"));
        return activity;
    }

    protected WebView web() {
        return activity.findViewById(R.id.activity_main);
    }

    /** The page calls Android.callFunction(json), on the web view's bridge thread. */
    protected void call(String json) {
        WebAppInterface bridge = (WebAppInterface) shadowOf(web()).getJavascriptInterface("Android");
        Thread thread = new Thread(() -> bridge.callFunction(json));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    protected String js() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    /** Whether the shell logged this message. */
    protected static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAME_TAG")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /** The message of the latest alert dialog, or null. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(Start.idleUntil(condition));
    }

    /** The shipped server home (content.zip) under the app's files, made the service's home. */
    protected static File home() throws Exception {
        File home = new File(app().getFilesDir(), "www");
        PawServerActivity.extractZip(app().getAssets().open("content.zip"), home.getPath(), new HashMap<String, Integer>());
        PawServerActivity.INSTALL_DIR = PawServerService.pawHome = home.getPath();
        return home;
    }

    /** A port that nothing listens on. */
    protected static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Makes the shipped server home with the given properties added to its server.xml, and starts
     * PawServerService in the shell's runtime mode.
     *
     * @return the server's port
     */
    protected int startServer(String... props) throws Exception {
        File config = new File(home(), "conf/server.xml");
        Properties p = new Properties();
        p.loadFromXML(new FileInputStream(config));
        for (int i = 0; i < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        p.storeToXML(new FileOutputStream(config), null);
        PawServerService.isRuntime = true;
        services.add(Robolectric.buildService(PawServerService.class).create().startCommand(0, 1));
        return Integer.parseInt(PawServerService.getServerPort());
    }

    /** Sends a request (a POST when body is given) and returns the connection after the answer. */
    protected static HttpURLConnection http(String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        conn.getResponseCode();
        return conn;
    }

    /** The body of an answer, error or not. */
    protected static byte[] body(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected static String get(String url) throws Exception {
        return new String(body(http(url, null, null)), "UTF-8");
    }

    /**
     * A test's own HTTP server on loopback: answers each path with its bytes from files (404
     * for others); the gated path waits for the gate first.
     */
    protected static HttpServer serve(final Map<String, byte[]> files, final String gated, final CountDownLatch gate) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals(gated)) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // answer at once
            }
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
