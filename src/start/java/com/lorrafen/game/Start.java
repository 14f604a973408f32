package com.lorrafen.game;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.lorrafen.constant.ServerConfig;
import com.tencent.bugly.crashreport.CrashReport;

import de.fentelix.android.pawserver.PawServerActivity;

import gameserver.LoginServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its Android host. The host does only what a device does:
 * it gives an ANDROID_ID, runs the activity's lifecycle and the main looper, and starts the
 * services the app asks for. The game's login server is the stand-in in stubs/ on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds, 15 s at most. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Starts each service that the app asked Android to start. */
    public static List<ServiceController<? extends Service>> startRequestedServices() throws Exception {
        List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
        }
        return services;
    }

    /** Gives the device its ANDROID_ID and points the crash reporter at this machine. */
    public static void prepareDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f2b3c4d5e6f7a8b");
        CrashReport.setServerUrl("http://127.0.0.1:9/bugly");
    }

    /** Launches MainActivity, until it asks for its server service (once it has unpacked the game). */
    public static ActivityController<MainActivity> launch() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        prepareDevice();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !shadowOf(app).getAllStartedServices().isEmpty());
        return activity;
    }

    @Test
    public void run() throws Exception {
        LoginServer loginServer = new LoginServer(new File("."), 1);
        loginServer.start();
        ServerConfig.BASE_HTTPMAINSERVER = loginServer.loginApiUrl();
        ActivityController<MainActivity> activity = launch();
        startRequestedServices();
        final WebView view = activity.get().findViewById(R.id.activity_main);
        idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        System.out.println("Server home: " + PawServerActivity.INSTALL_DIR);
        System.out.println("Game files:  " + new File(PawServerActivity.INSTALL_DIR, "html/release").getAbsolutePath());
        System.out.println("Web view:    " + url);
        InputStream in = new URL(url).openStream();
        System.out.println("Page served:\n" + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        activity.pause().stop().destroy();
    }
}
