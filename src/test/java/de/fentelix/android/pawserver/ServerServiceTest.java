/*
 * Tests the lifecycle of PawServerService: start and stop with init and autostart scripts, the
 * bound address and foreground notification outside the shell, starts that fail, the admin
 * listener's authentication, and the boot receiver. The test class is itself a ServiceListener,
 * registered before each test and removed after it, and it records each callback as "start
 * <success>" or "stop <success>" in events, which tests compare as list text. start sets the
 * static isRuntime flag, builds and starts the service, and keeps its controller in the inherited
 * services list; stop takes it out again and destroys it. Test scripts leave marker files in the
 * home, and ran lists them sorted, so tests check which scripts ran, not in what order.
 */
package de.fentelix.android.pawserver;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.lorrafen.constant.ServerConfig;
import com.lorrafen.game.AppTest;
import com.lorrafen.game.MainActivity;
import com.lorrafen.game.Start;
import com.yaowan.fhcq2.baidu.R;

import de.fentelix.android.pawserver.listener.ServiceListener;
import de.fentelix.android.pawserver.util.Utils;

import gameserver.LoginServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.callelix.server.PawServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerServiceTest extends AppTest implements ServiceListener {

    /**
     * Callback records in arrival order; its toString gives text such as "[start true, stop
     * false]".
     */
    private final List<String> events = new ArrayList<String>();

    public void onServiceStart(boolean success) {
        events.add("start " + success);
    }

    public void onServiceStop(boolean success) {
        events.add("stop " + success);
    }

    @Before
    public void listen() {
        // Registration is held on the service class, so each test removes it again after it ends.
        PawServerService.registerServiceListener(this);
    }

    @After
    public void unlisten() {
        PawServerService.unregisterServiceListener(this);
    }

    private ServiceController<PawServerService> start(boolean runtime) {
        // The flag is static and is set before create: with true, as in the shell, no foreground
        // notification is posted; with false the service binds the machine address and posts one.
        PawServerService.isRuntime = runtime;
        // Start flags 0 and start id 1; a later startCommand on the same controller can pass
        // another id.
        ServiceController<PawServerService> service = Robolectric.buildService(PawServerService.class).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private void stop(ServiceController<?> service) {
        services.remove(service);
        service.destroy();
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders first; an existing file is overwritten, not appended to.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /** A script that leaves a file ran-<its name> in the home. */
    private static void script(File home, String path) throws IOException {
        File file = new File(home, path);
        // The script is a single statement creating the marker; for example home/etc/init/0/s1.bsh
        // creates home/ran-s1.bsh when it runs.
        write(file, "new java.io.File(\"" + new File(home, "ran-" + file.getName()) + "\").createNewFile();");
    }

    private static String ran(File home) {
        List<String> names = new ArrayList<String>();
        for (String name : home.list()) {
            if (name.startsWith("ran-")) {
                // Strips the four-character "ran-" prefix, so ran-s1.bsh is listed as s1.bsh.
                names.add(name.substring(4));
            }
        }
        // Sorting by natural order makes the result independent of directory listing order, for
        // example "[a.bsh, s1.bsh, s2.bsh]".
        names.sort(null);
        return names.toString();
    }

    /** The answer's status code, -1 when the connection is refused. */
    private static int status(String url, String user) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (user != null) {
            // Basic authentication sends the given "user:pass" text Base64-encoded, with no other
            // checks on its form.
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
        }
        try {
            return conn.getResponseCode();
        } catch (ConnectException e) {
            // A refused connection is mapped to -1 so tests can assert that nothing listens on the
            // port any more.
            return -1;
        }
    }

    @Test
    public void startRunsScriptsLoadsMimeTypesAndStopCloses() throws Exception {
        File home = home();
        // By the assertions below, s scripts under etc/init run at start and k1.bsh at stop,
        // x2.bsh never runs, and autostart/a.bsh runs at start because ExecAutostartScripts is
        // set.
        for (String path : new String[] { "etc/init/0/s1.bsh", "etc/init/0/k1.bsh", "etc/init/1/s2.bsh", "etc/init/1/x2.bsh", "autostart/a.bsh" }) {
            script(home, path);
        }
        // APPEND without CREATE fails if the file is absent, so the home must already hold
        // etc/mime.types; the added line maps the demo extension to text/x-demo.
        Files.write(new File(home, "etc/mime.types").toPath(), "\ntext/x-demo demo\n".getBytes(), StandardOpenOption.APPEND);
        write(new File(home, "html/page.demo"), "demo");
        // Stale content under tmp; after start only .nomedia is left there.
        write(new File(home, "tmp/old/file"), "old");
        app().getSharedPreferences("PawServer", 0).edit().putBoolean("ExecAutostartScripts", true).commit();

        ServiceController<PawServerService> service = start(true);
        assertEquals("[start true]", events.toString());
        assertTrue(PawServerService.isRunning());
        assertEquals("[a.bsh, s1.bsh, s2.bsh]", ran(home));
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(new File(home, "tmp").list()));
        // Inside the shell (isRuntime true) the service posts no foreground notification.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        String url = "http://127.0.0.1:" + PawServerService.getServerPort() + "/page.demo";
        HttpURLConnection conn = http(url, null, null);
        assertEquals("text/x-demo", conn.getContentType());
        // The page is served with the type from the appended mime line and its exact content.
        assertEquals("demo", new String(body(conn), "UTF-8"));

        stop(service);
        // Destroying the service reports "stop false" to the listener here.
        assertEquals("[start true, stop false]", events.toString());
        assertFalse(PawServerService.isRunning());
        assertEquals("[a.bsh, k1.bsh, s1.bsh, s2.bsh]", ran(home));
        // -1 shows the port refuses connections once the service has stopped.
        assertEquals(-1, status(url, null));
    }

    @Test
    public void outsideTheShellItBindsTheMachineAddressWithANotification() throws Exception {
        File home = home();
        script(home, "autostart/a.bsh");
        ServiceController<PawServerService> service = start(false);
        assertEquals("[start true]", events.toString());
        // ExecAutostartScripts is not set in this test, and no script runs.
        assertEquals("[]", ran(home));
        String ip = Utils.getLocalIpAddress();
        // The server binds the machine's local address, or loopback when Utils finds none.
        assertEquals(ip == null ? "127.0.0.1" : ip, service.get().getPawServer().ipAddress);

        PawServer first = service.get().getPawServer();
        // A second start command, with start id 2, to the running service; after it the latest
        // wake lock is held.
        service.startCommand(0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app().getString(R.string.color_picker_border_color), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Its tap opens PawServerService.activityClass, the alias of the shell's activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PawServerService.activityClass, tap.getComponent().getClassName());
        ResolveInfo target = app().getPackageManager().resolveActivity(tap, 0);
        // Resolving the tap intent shows activityClass is an alias whose target is MainActivity.
        assertEquals(MainActivity.class.getName(), target.activityInfo.targetActivity);

        stop(service);
        first.server.close(); // a second start makes a server of its own
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Stopping the service releases the wake lock, leaves the foreground state and removes the
        // notification.
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }

    @Test
    public void aServerThatCannotStartStopsItselfAndTheShellSaysSo() throws Exception {
        // A script that calls itself without end, so running the init scripts fails and the start
        // reports false.
        write(new File(home(), "etc/init/0/s1.bsh"), "void f() { f(); } f();");
        ServiceController<PawServerService> service = start(true);
        assertEquals("[start false]", events.toString());
        // After a failed start the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        stop(service);

        new File(home(), "etc/init/0/s1.bsh").delete();
        // A server configuration that is not XML makes the next start fail as well.
        write(new File(home(), "conf/server.xml"), "not xml");
        service = start(true);
        // Events accumulate over the test: the first service's destroy added "stop false" before
        // the second start failed.
        assertEquals("[start false, stop false, start false]", events.toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(PawServerService.isRunning());

        // The shell keeps an existing home, so it starts its server on the same broken file.
        login = new LoginServer(null, 1);
        // The shell needs a login server; its URL is stored in ServerConfig before Start.launch so
        // the shell uses it.
        login.start();
        ServerConfig.BASE_HTTPMAINSERVER = login.loginApiUrl();
        controller = Start.launch();
        activity = controller.get();
        // Services the shell asked to start are kept in services alongside the others.
        services.addAll(Start.startRequestedServices());
        final String error = app().getString(R.string.H5gameLib_start_error);
        // Waits for the shell's error dialog, matching its message against the start-error string.
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && error.equals(shadowOf(dialog).getMessage().toString());
        });
    }

    @Test
    public void adminAnswersOnlyItsUserUntilTheServiceStops() throws Exception {
        int port = freePort();
        // Properties go in as key/value pairs; these open an admin listener on its own free port,
        // guarded by user boss and password secret.
        startServer("admin.active", "true", "admin.port", "" + port, "admin.user", "boss", "admin.pass", "secret");
        final String url = "http://127.0.0.1:" + port + "/";
        // The admin listener may come up after startServer returns, so the test first waits for
        // its 401 to an anonymous request.
        await(() -> status(url, null) == 401);
        assertEquals(401, status(url, "boss:wrong"));
        assertEquals(200, status(url, "boss:secret"));
        // Destroys the first controller in services, after which the admin port refuses
        // connections.
        stop(services.get(0));
        assertEquals(-1, status(url, "boss:secret"));
    }

    @Test
    public void bootInjectsPreferencesAndStartsOnlyWithAutoStartAndAHome() throws Exception {
        File home = new File(app().getFilesDir(), "home");
        File file = new File(home, "etc/preferences");
        // Key=value lines with a # comment line; on boot these are copied into the shared
        // preferences.
        write(file, "# set on boot\nAutoStart=false\nUseWakeLock=false\nPort=8090\n");
        SharedPreferences prefs = app().getSharedPreferences("PawServer", 0);
        prefs.edit().putString("PawHome", home.getPath()).commit();
        // This boot injects the file's values but starts nothing, since the file sets
        // AutoStart=false.
        boot();
        assertFalse(prefs.getBoolean("UseWakeLock", true));
        assertEquals("8090", prefs.getString("Port", null));
        assertNull(shadowOf(app()).getNextStartedService());

        // AutoStart is set but PawHome names a folder that does not exist, so boot still starts
        // nothing.
        prefs.edit().putBoolean("AutoStart", true).putString("PawHome", new File(home, "none").getPath()).commit();
        boot();
        assertNull(shadowOf(app()).getNextStartedService());

        // The file is injected again on every boot, so it must now set AutoStart=true or it would
        // turn the preference off again.
        write(file, "AutoStart=true\n");
        prefs.edit().putString("PawHome", home.getPath()).commit();
        boot();
        assertEquals(PawServerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // A start from the boot receiver is marked in this static flag.
        assertTrue(PawServerService.startedOnBoot);
    }

    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it is idled before the caller checks the results.
        ShadowLooper.idleMainLooper();
    }
}
