/*
 * Checks what the shell does on a fresh start: unpacking the server home, serving the game page on
 * localhost, answering GET_DEVICES_INFO, storing a device ID, and holding back when there is no
 * network. jsonOf is shared with the other test classes to pull the object out of the
 * callXwalkJS(tag, json) call that the shell evaluated last.
 */
package com.lorrafen.game;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.elnolor.utils.DeviceUuidFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {

    /** The JSON that the last callXwalkJS(tag, json) handed to the page. */
    static JSONObject jsonOf(String js, int tag) throws Exception {
        String head = "javascript:callXwalkJS(" + tag + ",";
        assertTrue(js, js.startsWith(head));
        // The two characters cut from the end are the closing parenthesis and the semicolon, so
        // javascript:callXwalkJS(6,{}); gives the object {}.
        return new JSONObject(js.substring(head.length(), js.length() - 2));
    }

    @Test
    public void startInstallsServesAndLoadsTheGame() throws Exception {
        launch(null, 1);
        File home = new File(app().getFilesDir(), "www");
        assertTrue(new File(home, "conf/server.xml").isFile());
        String url = shadowOf(web()).getLastLoadedUrl();
        // The port is whatever the local server picked, so only its digits are matched, like those
        // of the width and height.
        assertTrue(url, url.matches("http://localhost:\\d+/release/index\\.html\\?xwalk=1&v=2&webParam=1&webW=\\d+&webH=\\d+"));
        String page = new String(Files.readAllBytes(new File(home, "html/release/index.html").toPath()), "UTF-8");
        assertTrue(page.contains("HTML_COMPLETE"));
        assertEquals(page, get(url));
    }

    @Test
    public void deviceInfoAnswersThePage() throws Exception {
        launch(null, 1);
        call("{\"type\":\"GET_DEVICES_INFO\"}");
        // Answering the device info also hides the loading layout.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingLayout).getVisibility());
        JSONObject info = jsonOf(js(), 1);
        // With no SDK parameters these are the default values, and LoginVersion is the value
        // prepare wrote into ServerConfig.
        assertEquals("10001", info.getString("ClientKey"));
        assertEquals("10001", info.getString("UserFrom"));
        assertEquals("100", info.getString("Channel"));
        assertEquals("12551", info.getString("LoginVersion"));
        assertEquals(login.loginApiUrl(), info.getString("HttpMainSerever"));
        assertTrue(info.getString("uuid").matches("[0-9a-f]{32}"));
        for (String key : new String[] { "net", "sysVer", "deviceModel" }) {
            assertTrue(key, info.has(key));
        }
    }

    @Test
    public void withoutAnAndroidIdTheDeviceGetsAStoredId() throws Exception {
        // The cached UUID is a static field, cleared so that the factory works it out again in
        // this test instead of reusing one from an earlier test.
        Field cached = DeviceUuidFactory.class.getDeclaredField("uuid");
        cached.setAccessible(true);
        cached.set(null, null);
        // With no Android ID set, the ID is expected in the device_id.xml preferences.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertNotNull(app().getSharedPreferences("device_id.xml", 0).getString("device_id", null));
    }

    @Test
    public void withoutNetworkOnlyTheDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network only the no-network dialog appears: the game home is not unpacked
        // and no service is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.H5gameLib_game_no_network), shadowOf(dialog).getMessage());
        assertFalse(new File(app().getFilesDir(), "www").exists());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
