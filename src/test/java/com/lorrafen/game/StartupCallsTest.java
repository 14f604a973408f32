/*
 * Follows the calls the shell makes once the page reports HTML_COMPLETE: the channel notice and
 * version check at the login server, the file update that may follow, and the failure dialogs,
 * plus the step log sent on pause. update builds a local folder with a res_version_s.json list,
 * and launch hands it to the login server as the web files served at the given version. The
 * WEB_CODE preference holds the version the shell last installed. Tests set it before launch to
 * decide whether an update is due, and read it afterwards to see an update finish.
 */
package com.lorrafen.game;

import android.content.SharedPreferences;

import com.lorrafen.constant.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupCallsTest extends AppTest {

    private static final String COMPLETE = "{\"type\":\"HTML_COMPLETE\"}";

    private static SharedPreferences sp() {
        return app().getSharedPreferences("SP", 0);
    }

    /**
     * Files of the installed game live under www/html/release in the app's files directory.
     */
    private static File game(String name) {
        return new File(app().getFilesDir(), "www/html/release/" + name);
    }

    /** An update folder: each name with its content, listed at version 2 in res_version_s.json. */
    private static File update(String... files) throws Exception {
        // Each name and content pair is written under the cache's update folder, creating
        // subfolders such as js/, and listed as [2, byte length]; "v2" is listed as [2,2].
        File dir = new File(app().getCacheDir(), "update");
        JSONObject list = new JSONObject();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
            list.put(files[i], new JSONArray().put(2).put(file.length()));
        }
        Files.write(new File(dir, "res_version_s.json").toPath(), list.toString().getBytes("UTF-8"));
        return dir;
    }

    @Test
    public void noticeAndUpdateCheckAtTheSavedVersionFetchNothing() throws Exception {
        // WEB_CODE already equals the served version 2, so after the notice request and the 169003
        // call nothing is downloaded: no dialog shows, and index.html keeps its shipped content.
        sp().edit().putString("WEB_CODE", "2").commit();
        launch(update("index.html", "v2"), 2);
        call(COMPLETE);
        await(() -> logged("NO_FILES_UPDATE"));
        JSONObject notice = login.received().get(0);
        assertEquals("LoginUI.getChannelNotice", notice.getString("FUNC"));
        assertEquals("10001", notice.getJSONObject("PARAM").getString("ClientKey"));
        assertEquals("169003", login.received().get(1).getString("FUNC"));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse("v2".equals(new String(Files.readAllBytes(game("index.html").toPath()), "UTF-8")));

        call("{\"type\":\"GET_DEVICES_INFO\"}");
        // noticeInfo is a JSON string inside the device info; its ServerUrl is the login server's
        // own URL.
        JSONObject info = new JSONObject(ShellTest.jsonOf(js(), 1).getString("noticeInfo"));
        assertEquals(login.url(), info.getJSONObject("body").getString("ServerUrl"));
    }

    @Test
    public void newerFilesReplaceTheGameAndReloadIt() throws Exception {
        // With no saved WEB_CODE, the served version 2 counts as new and both files are fetched.
        File web = update("index.html", "<html>v2</html>", "js/new.js", "var v = 2;");
        launch(web, 2);
        final String page = shadowOf(web()).getLastLoadedUrl();
        // The page is swapped for about:blank, so the wait below for the original URL can only
        // succeed when the shell reloads the game after the update.
        web().loadUrl("about:blank");
        call(COMPLETE);
        await(() -> "2".equals(sp().getString("WEB_CODE", "")));
        for (String name : new String[] { "index.html", "js/new.js", "res_version_s.json" }) {
            assertArrayEquals(Files.readAllBytes(new File(web, name).toPath()), Files.readAllBytes(game(name).toPath()));
        }
        // The release_update folder must not remain once the update has finished.
        assertFalse(new File(app().getFilesDir(), "www/html/release_update").exists());
        await(() -> page.equals(shadowOf(web()).getLastLoadedUrl()));
    }

    @Test
    public void updateAskedByThePageCallsItBack() throws Exception {
        sp().edit().putString("WEB_CODE", "2").commit();
        launch(update("js/new.js", "var v = 3;"), 2);
        call(COMPLETE);
        await(() -> logged("NO_FILES_UPDATE"));
        web().loadUrl("about:blank");
        // webcode 3 is above the saved 2, webRes points at the login server's client/web folder,
        // and CB asks for the page callback.
        String check = "{\"type\":\"CHECK_CLIENT_UPDATE\",\"param\":{\"webcode\":3,\"webRes\":\"" + login.url() + "/client/web/\",\"CB\":true}}";
        byte[] local = Files.readAllBytes(game("res_version_s.json").toPath());
        // With the local res_version_s.json removed, the remote list is still fetched (logged with
        // 200), but js/new.js is not installed.
        game("res_version_s.json").delete();
        call(check);
        await(() -> logged("get res_version.json onSuccess 200"));
        ShadowLooper.idleMainLooper();
        assertFalse(game("js/new.js").exists());

        // Restoring the local list lets the same check succeed: WEB_CODE becomes 3 and the page
        // gets tag 4, and this time the web view is not reloaded.
        Files.write(game("res_version_s.json").toPath(), local);
        call(check);
        await(() -> "3".equals(sp().getString("WEB_CODE", "")));
        await(() -> "javascript:callXwalkJS(4,{});".equals(js()));
        assertTrue(game("js/new.js").isFile());
        assertEquals("about:blank", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void failuresShowTheirDialogs() throws Exception {
        // With csvt 0 from the login server, HTML_COMPLETE ends in the server-failure alert.
        launch(null, 0);
        call(COMPLETE);
        await(() -> "连接游戏服务器失败或服务器正在维护，请稍后重进".equals(alert()));

        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // The list names gone.js, which this server lacks, so its download answers 404 and the
        // download-failure alert shows.
        files.put("/web/res_version_s.json", "{\"gone.js\":[2,1]}".getBytes());
        files.put("/web/../evil.txt", "evil".getBytes());
        HttpServer server = serve(files, null, null);
        String check = "{\"type\":\"CHECK_CLIENT_UPDATE\",\"param\":{\"webcode\":%d,\"webRes\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/web/\",\"CB\":true}}";
        call(String.format(check, 5));
        await(() -> "下载资源失败".equals(alert()));

        // Clears the shown dialogs so that each await sees only the alert of its own step.
        ShadowDialog.reset();
        // The listed name climbs out of the web folder; the check must fail with the same alert
        // and write nothing outside html/release.
        files.put("/web/res_version_s.json", "{\"../evil.txt\":[2,4]}".getBytes());
        call(String.format(check, 6));
        await(() -> "下载资源失败".equals(alert()));
        assertFalse(new File(app().getFilesDir(), "www/html/evil.txt").exists());

        ShadowDialog.reset();
        // The main server URL now points at this test server: /api returns a ServerUrl back to it,
        // services/h5api.php answers 500, and that also ends in the server-failure alert.
        server.createContext("/services/h5api.php", exchange -> {
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        files.put("/api", ("{\"body\":{\"ServerUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\"}}").getBytes());
        ServerConfig.BASE_HTTPMAINSERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        call(COMPLETE);
        await(() -> "连接游戏服务器失败或服务器正在维护，请稍后重进".equals(alert()));
        server.stop(0);
    }

    @Test
    public void stepsGoOutOnPauseOnceEach() throws Exception {
        launch(null, 1);
        // The same step sent twice is kept once; on pause the step map sent to the login server
        // has two entries, one of them step 5 with a time in seconds within a minute of now.
        call("{\"type\":\"LOG_STEP\",\"param\":5}");
        call("{\"type\":\"LOG_STEP\",\"param\":5}");
        controller.pause();
        await(() -> logged("logsuc SetMacStep"));
        JSONObject sent = login.received().get(login.received().size() - 1);
        assertEquals("LoginUI.SetMacStep", sent.getString("FUNC"));
        JSONObject steps = sent.getJSONObject("PARAM").getJSONObject("Step");
        assertEquals(2, steps.length());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - steps.getLong("5")) < 60);
        assertTrue(sent.getJSONObject("PARAM").getString("Mac").matches("[0-9a-f]{32}"));

        int count = login.received().size();
        // A second pause with no new steps logs tmpLogstep 0 and sends nothing.
        controller.resume().pause();
        assertTrue(logged("tmpLogstep 0"));
        assertEquals(count, login.received().size());
    }
}
