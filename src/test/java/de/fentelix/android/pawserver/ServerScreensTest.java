/*
 * Robolectric tests that drive the server's Android screens as a user would: the home-screen
 * widget, the log viewer, the preferences screen with its reset preference, and the shell's
 * options menu. Each test acts on a screen and then checks effects outside it, such as services
 * started or stopped, the log file on disk, the "PawServer" shared preferences and the values
 * PawServerService reads from them. The widget and log tests need a running server from
 * startServer. After clicks and broadcasts the main looper is idled so that queued work has run
 * before the assertions.
 */
package de.fentelix.android.pawserver;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.game.AppTest;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerScreensTest extends AppTest {

    /**
     * Id of the widget's image view, used by both helpers below to read its drawable and to click
     * it.
     */
    private static final int IMAGE = org.xwalk.core.R.id.dropdown_label_wrapper;

    private static int image(ShadowAppWidgetManager widgets, int id) {
        ImageView view = widgets.getViewFor(id).findViewById(IMAGE);
        // Compares resource ids rather than bitmaps: the shadow records which drawable resource
        // the image was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void click(ShadowAppWidgetManager widgets, int id) {
        widgets.getViewFor(id).findViewById(IMAGE).performClick();
        // Idling the main looper delivers the click's intent, so any service start or stop it
        // causes is recorded before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetShowsTheStateAndItsClickTogglesTheService() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(PawServerWidget.class, org.xwalk.core.R.layout.color_picker_dialog_content);
        // With no server running, the widget shows this drawable, and the click below asks to
        // start the service.
        assertEquals(com.yaowan.fhcq2.baidu.R.drawable.bd_wallet_add_card, image(widgets, id));
        click(widgets, id);
        assertEquals(PawServerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        startServer();
        // The update broadcast makes the widget read the server state again now that startServer
        // has run, so the next image reflects the running server.
        app().sendBroadcast(new Intent(PawServerWidget.WIDGET_INTENT_UPDATE));
        ShadowLooper.idleMainLooper();
        assertEquals(com.yaowan.fhcq2.baidu.R.drawable.bd_wallet_cashback_logo, image(widgets, id));
        click(widgets, id);
        // Once the server runs, the same click stops the service instead of starting it.
        assertEquals(PawServerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void logScreenReloadsAndDeletesTheServerLog() throws Exception {
        // startServer sets INSTALL_DIR before LogFileActivity is first loaded.
        String base = "http://127.0.0.1:" + startServer() + "/";
        // The server's log, which LogFileActivity shows and which its delete item removes.
        File log = new File(PawServerActivity.INSTALL_DIR, "logs/server.log");
        get(base + "first");
        LogFileActivity screen = Robolectric.buildActivity(LogFileActivity.class).setup().get();
        TextView text = screen.findViewById(org.xwalk.core.R.id.autofill_keyboard_accessory_item_sublabel);
        // The screen's text may fill after setup returns, so the test waits until the first
        // request's line appears.
        await(shows(text, "GET: /first"));

        get(base + "second");
        // The second request only shows after this menu item reloads the log.
        shadowOf(screen).clickMenuItem(org.xwalk.core.R.id.dropdown_label);
        await(shows(text, "GET: /second"));
        RoboMenu menu = new RoboMenu(screen);
        // A fresh menu is built and prepared so the delete item's visibility can be read; it is
        // shown while the log file exists.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(org.xwalk.core.R.id.dropdown_sublabel).isVisible());

        shadowOf(screen).clickMenuItem(org.xwalk.core.R.id.dropdown_sublabel);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(com.yaowan.fhcq2.baidu.R.string.dk_transparent), shadowOf(ask).getMessage().toString());
        assertTrue(log.isFile());
        // Deletion waits for the dialog's positive button; until then the file is still on disk.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text.getText().length() == 0);
        assertFalse(log.exists());
        screen.onPrepareOptionsMenu(menu);
        // Preparing the menu again after deletion hides the delete item, since the log file no
        // longer exists.
        assertFalse(menu.findItem(org.xwalk.core.R.id.dropdown_sublabel).isVisible());
        screen.finish();
    }

    private static Callable<Boolean> shows(TextView text, String line) {
        // Builds the condition for await: true once the view's text contains the given line.
        return () -> text.getText().toString().contains(line);
    }

    @Test
    public void preferencesScreenStoresWhatTheServiceReadsAndResetClearsIt() throws Exception {
        // setup runs the activity through create, start and resume, so its preferences exist
        // before findPreference is called.
        ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class).setup();
        Preferences prefs = screen.get();
        // Checking these six boxes stores them in the shared preferences that the service reads
        // below.
        for (String key : new String[] { "AutoStart", "HideNotificationIcon", "ExecAutostartScripts", "UseWakeLock", "ShowUrlInNotification", "RestartIpChanged" }) {
            ((CheckBoxPreference) prefs.findPreference(key)).setChecked(true);
        }
        File home = new File(app().getFilesDir(), "home");
        ((EditTextPreference) prefs.findPreference("PawHome")).setText(home.getPath());
        PawServerService service = Robolectric.buildService(PawServerService.class).get();
        // A separate service instance reads the stored values; pawHome is static and is compared
        // on the class.
        service.readPreferences();
        assertTrue(service.hideNotificationIcon && service.execAutostartScripts && service.useWakeLock
                && service.showUrlInNotification && service.restartIpChanged);
        assertEquals(home.getPath(), PawServerService.pawHome);
        SharedPreferences stored = app().getSharedPreferences("PawServer", 0);
        // AutoStart is checked through the stored preferences, since the service exposes no field
        // for it here.
        assertTrue(stored.getBoolean("AutoStart", false));

        // The reset deletes configuration files under INSTALL_DIR, so it is pointed at the test
        // home.
        PawServerActivity.INSTALL_DIR = home.getPath();
        // Two files the reset is expected to delete and a third, other.xml, that it must leave in
        // place.
        File[] conf = { new File(home, "conf/server.xml"), new File(home, "conf/handler.xml"), new File(home, "conf/other.xml") };
        for (File file : conf) {
            file.getParentFile().mkdirs();
            new FileWriter(file).close();
        }
        ResetConfigurationPreference reset = (ResetConfigurationPreference) prefs.findPreference("ResetConfiguration");
        reset.onDialogClosed(false);
        // Closing the dialog with false changes nothing: the 7 stored entries are the six check
        // boxes plus PawHome, and the files stay.
        assertEquals(7, stored.getAll().size());
        assertTrue(conf[0].exists() && conf[1].exists());
        // Closing with true clears every preference and deletes server.xml and handler.xml only.
        reset.onDialogClosed(true);
        assertTrue(stored.getAll().isEmpty());
        assertFalse(conf[0].exists() || conf[1].exists());
        assertTrue(conf[2].exists());
        screen.pause().stop().destroy();
    }

    @Test
    public void shellMenuOpensTheLogAndPreferencesScreens() throws Exception {
        launch(null, 1);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The shell's menu has two items, with ids 1 and 2, opening the log screen and the
        // preferences screen respectively.
        assertEquals(2, menu.size());
        shadowOf(activity).clickMenuItem(1);
        assertEquals(LogFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(2);
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
