/*
 * Checks the shell's own bridge commands, its lifecycle and back-key handling, and the
 * network-change prompt during a file download. Paths that end the process run inside untilExit,
 * which installs a SecurityManager that turns System.exit into an exception. assertExited then
 * checks what the shell did on the way out: it finished the activity, stopped the server service
 * and sent the step log to the login server. The download test uses the base class's gated HTTP
 * server, so the download stays open while connectivity broadcasts are sent.
 */
package com.lorrafen.game;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellCommandsTest extends AppTest {

    /** Runs the action, which must end in System.exit; the exit itself is stopped. */
    private static void untilExit(Runnable action) {
        // The previous manager is kept so that the finally block restores it even when an
        // assertion fails, leaving later tests with normal exits.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed so the action runs as usual; only exit is
            // refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The status goes into the message so that the catch below can require exit code
                // 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only if the action returned without calling System.exit; an AssertionError
            // is not a SecurityException, so it escapes the catch.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private void assertExited() throws Exception {
        assertTrue(activity.isFinishing());
        // getNextStoppedService takes the oldest stop not yet read, so the server service must be
        // the first service the shell stopped.
        assertEquals(BuildOwnPawServerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The last request the login server got must be the step log, so that log goes out after
        // any other request made on exit.
        await(() -> "LoginUI.SetMacStep".equals(login.received().get(login.received().size() - 1).getString("FUNC")));
    }

    private static boolean back(MainActivity activity) {
        // Sends only the key-down event; the result says whether the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shellCommandsActOnTheShell() throws Exception {
        started();
        call("{\"type\":\"RELOAD\"}");
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        call("{\"type\":\"GOURL\",\"param\":\"http://127.0.0.1/news\"}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
        // The page string is taken after GOURL, so the comparison covers only PING and
        // LOGIN_WECHAT_REQ, which must change no JavaScript and start no activity.
        String page = js();
        call("{\"type\":\"PING\"}");
        call("{\"type\":\"LOGIN_WECHAT_REQ\"}");
        assertEquals(page, js());
        assertNull(shadowOf(activity).getNextStartedActivity());

        untilExit(() -> call("{\"type\":\"EXIT_GAME\"}"));
        assertExited();
    }

    @Test
    public void lifecycleAndBackKeyReachTheGame() throws Exception {
        started();
        // A pause hands the page tag 3 and a resume tag 2, each with an empty object.
        controller.pause();
        assertEquals("javascript:callXwalkJS(3,{});", js());
        controller.resume();
        assertEquals("javascript:callXwalkJS(2,{});", js());
        // The first back press is consumed and only shows the exit-confirm toast; the second press
        // ends in System.exit(0).
        assertTrue(back(activity));
        assertEquals(app().getString(R.string.H5gameLib_game_exitConfirm), ShadowToast.getTextOfLatestToast());
        untilExit(() -> back(activity));
        assertExited();
    }

    @Test
    public void backWaitsWhileTheGameUnpacks() {
        // The activity is only created, never started or resumed, so the back key arrives before
        // the game is ready and only a toast answers it.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        back(activity);
        assertEquals("游戏初始化中，稍后再操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileDataDuringADownloadAsksToGoOn() throws Exception {
        started();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // The remote list names one file, big.bin, at version 2 with size 1; the gate holds the
        // big.bin answer open, so the download is still running once DownloadNum=2 is logged.
        files.put("/web/res_version_s.json", "{\"big.bin\":[2,1]}".getBytes());
        files.put("/web/big.bin", "x".getBytes());
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = serve(files, "/web/big.bin", gate);
        call("{\"type\":\"CHECK_CLIENT_UPDATE\",\"param\":{\"webcode\":9,\"webRes\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/web/\",\"CB\":true}}");
        await(() -> logged("DownloadNum=2"));
        String changed = app().getString(R.string.H5gameLib_game_networkchange);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A move to Wi-Fi and then to no network must not raise the network-change alert; only the
        // move to a mobile connection below does.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertNotEquals(changed, alert());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> changed.equals(alert()));
        // Opening the gate lets big.bin finish, after which the page gets tag 4.
        gate.countDown();
        await(() -> "javascript:callXwalkJS(4,{});".equals(js()));
        server.stop(0);
    }
}
