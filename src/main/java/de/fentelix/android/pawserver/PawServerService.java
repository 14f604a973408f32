/*
 * Runs an embedded PawServer web server inside an Android background service and ties its lifetime
 * to wake and WiFi locks, a foreground notification, widget broadcasts and registered listeners.
 * Both start callbacks route into startUp. startUp reads the "PawServer" shared preferences and
 * can register a connectivity receiver that restarts the service when the local IP changes. It
 * then takes the locks, builds a class loader over extra dex files, and creates the server on a
 * worker thread while the calling thread waits on a latch. BeanShell scripts whose names start
 * with "s" run during start, and scripts starting with "k" run in onDestroy, which also closes
 * sockets, releases locks and notifies listeners. Most shared state is static, so the activity,
 * the widget and other classes read it without binding, and onBind returns null.
 */
package de.fentelix.android.pawserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.yaowan.fhcq2.baidu.R;

import dalvik.system.DexClassLoader;

import de.fentelix.android.pawserver.listener.ServiceListener;
import de.fentelix.android.pawserver.media.CameraPreview;
import de.fentelix.android.pawserver.service.ServiceCompat;
import de.fentelix.android.pawserver.util.BeanShell;
import de.fentelix.android.pawserver.util.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.callelix.server.PawAdmin;
import org.callelix.server.PawServer;

/**
 * Background service bound to the PawServer
 *
 */
public class PawServerService extends Service implements Thread.UncaughtExceptionHandler {

    // ATTRIBUTES
    public static String TAG = "PawServerService";
    /**
     * Assigned in startUp just before the server thread starts, and used by the IP receiver, the
     * notification code and putActivityIntoForeground; it stays null until a startUp finds a valid
     * pawHome.
     */
    private static PawServerService service;
    /**
     * Taken from the "PawHome" preference; if it is null or not a directory, startUp only sets up
     * the IP receiver and nothing else.
     */
    public static String pawHome;
    public static String serverConfig;
    /**
     * Copied from the server's "port" property only after a successful start, so it keeps the
     * previous value (or null) when a start fails.
     */
    private static String serverPort;
    /**
     * Set true only after the PawServer constructor reports serverStarted, and set false in
     * onDestroy; the widget reads it to pick its image and decide between start and stop.
     */
    private static boolean running = false;
    /**
     * Derived from the class name string, so the same ID is used to start and to stop the
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = PawServerService.class
            .toString().hashCode();
    public static boolean startedOnBoot = false;
    /**
     * When true, startUp takes no locks, binds to loopback, shows no notification and sends no
     * widget update, and putActivityIntoForeground does nothing.
     */
    public static boolean isRuntime = false;
    /**
     * Notified in registration order on start and on stop; registerServiceListener rejects a
     * listener that is already present by equals.
     */
    private static List<ServiceListener> serviceListeners = new ArrayList<ServiceListener>();
    /**
     * Null unless setUpLatch was called; decrementLatch releases it after startUp's own wait
     * finishes.
     */
    public static CountDownLatch startUpLatch;
    /**
     * Resolved relative to pawHome by buildDexClassLoader.
     */
    public static String dexDir = "webconf/dex";
    private static Handler activityHandler;
    private static PawServerActivity activity = null;
    public static String ipAddress;
    private static String LOOPBACK_INTERFACE = "127.0.0.1";
    public static String PACKAGE_NAME = "de.fentelix.android.pawserver";
    private NotificationManager notificationManager;
    private PawServer pawServer = null;
    private PawAdmin pawAdmin = null;
    /**
     * Kept so that a repeated startUp or onDestroy can unregister the previous receiver.
     */
    private BroadcastReceiver ipChangedReceiver = null;
    /**
     * Static, so a later startUp sees a lock that is already held and does not acquire it a second
     * time.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static WifiManager.WifiLock wifiLock = null;
    public boolean useWakeLock = true;
    public boolean useWifiLock = true;
    public boolean hideNotificationIcon = false;
    public boolean execAutostartScripts = false;
    public boolean showUrlInNotification = false;
    public boolean restartIpChanged = false;
    /**
     * These four are filled from resources in onCreate and stay null or 0 if a lookup fails.
     */
    public String appName;
    public String notificationTitle;
    public String notificationMessage;
    public int notificationDrawableId;
    /**
     * Loaded by name with Class.forName to build the launch intent for the notification and for
     * putActivityIntoForeground.
     */
    public static String activityClass = "de.fentelix.android.pawserver.PawServerActivity";
    public static boolean externalDexClassesLoaded = false;
    /**
     * Set by buildDexClassLoader to either the new DexClassLoader or the app's own class loader.
     */
    private ClassLoader dexClassLoader = null;

    /**
     * Lookup script files in designated directory and execute script
     *
     * @param dirSuffix
     *            Directory (relative to install dir)
     * @param scriptPrefix
     *            Regular expression the lower case script file name has to match
     */
    private void autoStart(String dirSuffix, final String scriptPrefix) {
        // The filter needs a ".bsh" extension and a whole lowercase name that matches the regex,
        // for example "^s.*" accepts "s10web.bsh" but rejects "k10web.bsh".
        if (new File(pawHome + "/" + dirSuffix).isDirectory()) {
            // Scan autostart directory
            File[] scripts = new File(pawHome + "/" + dirSuffix)
                    .listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".bsh") && name
                                    .toLowerCase().matches(scriptPrefix);
                        }
                    });
            // Sorting by path makes the run order lexical, so "s10" runs before "s20", but "s100"
            // also runs before "s20".
            Arrays.sort(scripts);
            for (File scriptFile : scripts) {
                try {
                    // The whole script is read into a buffer sized by the file length and decoded
                    // with the platform default charset.
                    byte[] code = new byte[(int) scriptFile.length()];
                    FileInputStream fis = new FileInputStream(scriptFile);
                    fis.read(code);
                    fis.close();
                    Log.d(TAG, "Autostart ... executing script file " + dirSuffix + "/" + scriptFile.getName());
                    BeanShell.executeScript(new String(code));
                } catch (Exception e) {
                    // A failing script is only logged, and the loop goes on with the next file.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clear notification
     *
     */
    private void clearNotification() {
        // Skipped when the icon was hidden, because then no foreground notification was started;
        // the ID matches the one used in displayNotification.
        if (!hideNotificationIcon && notificationManager != null) {
            new ServiceCompat(service).stopForegroundCompat(NOTIFICATION_ID);
        }
    }

    /**
     * Decrement latch
     *
     */
    @SuppressWarnings("deprecation")
    private void decrementLatch() {
        // The null check covers the case where setUpLatch was never called.
        if (startUpLatch != null && startUpLatch.getCount() > 0)
            startUpLatch.countDown();
    }

    /**
     * Delete all files including subdirs in temp directory
     *
     */
    private void deleteTmpDirectory() {
        String tempDirName = pawHome + "/tmp";
        File tempDir = new File(tempDirName);
        if (tempDir.exists()) {
            // The whole tmp tree is wiped on each start and then recreated empty by mkdir.
            PawServerActivity.deleteDirectory(tempDir, null);
        }
        tempDir.mkdir();

        // Add ".nomedia" file so Media indexer is not triggered
        try {
            // An empty ".nomedia" marker keeps the media scanner from indexing the temporary
            // files.
            File nomedia = new File(tempDirName + "/.nomedia");
            nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show notification
     *
     */
    @SuppressWarnings("deprecation")
    private void displayNotification() {
        if (!hideNotificationIcon) {
            try {
                try {
                    int icon = notificationDrawableId;

                    CharSequence tickerText = notificationTitle;

                    long when = System.currentTimeMillis();
                    Notification notification = new Notification(icon,
                            tickerText, when);
                    Context context = getApplicationContext();
                    // A wrong activityClass throws ClassNotFoundException, which the outer catch
                    // logs; a missing resource is dropped silently by the inner catch.
                    Intent notificationIntent = new Intent(this, Class
                            .forName(activityClass));
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent
                            .addCategory(Intent.CATEGORY_LAUNCHER);
                    PendingIntent contentIntent = PendingIntent
                            .getActivity(this, 0, notificationIntent, 0);
                    if (showUrlInNotification) {
                        notification.setLatestEventInfo(context, appName,
                                pawServer.server.protocol + "://"
                                        + Utils.getLocalIpAddress() + ":"
                                        + pawServer.serverPort,
                                contentIntent);
                    } else {
                        notification.setLatestEventInfo(context, appName,
                                notificationMessage, contentIntent);
                    }
                    // NO_CLEAR and ONGOING keep the user from swiping the notification away while
                    // the server runs.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;

                    // Starting in the foreground with this notification ties it to the service;
                    // clearNotification removes it with the same ID.
                    new ServiceCompat(service).startForegroundCompat(
                            NOTIFICATION_ID, notification);

                } catch (Resources.NotFoundException ex) {
                    // Rendering failed, no notification but that's not
                    // really essential.
                }
            } catch (ClassNotFoundException cnf) {
                Log.e(TAG,
                        "Could not create notification: "
                                + cnf.getMessage());

            }
        }
    }

    /**
     * Get associated activity
     *
     * @return
     */
    public static PawServerActivity getActivity() {
        return activity;
    }

    /**
     * Get reference to activity's handler
     *
     * @return
     */
    public static Handler getActivityHandler() {
        return activityHandler;
    }

    /**
     * Read file by line and return contents as List
     *
     * @param file
     *            File to read
     * @return List with file contents.
     * @throws IOException
     */
    private List<String> getFileAsList(File file) throws IOException {
        List<String> list = new ArrayList<String>();
        FileInputStream in = new FileInputStream(file);
        DataInputStream dis = new DataInputStream(in);
        BufferedReader br = new BufferedReader(new InputStreamReader(dis));
        String line;
        // Lines are decoded with the platform default charset, and line terminators are stripped.
        while ((line = br.readLine()) != null) {
            list.add(line);
        }
        br.close();
        return list;
    }

    /**
     * Get server port
     *
     * @return PawServer port (e.g. "8080")
     */
    public static String getServerPort() {
        return serverPort;
    }

    /**
     * Get service instance
     *
     * @return
     */
    public static PawServerService getService() {
        return service;
    }

    /**
     * Check if service is running
     *
     * @return boolean
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Load mime types from /etc/mime.types
     */

    private void loadMimetypes() {
        // Writes straight into the server's properties, so it must run after the PawServer
        // constructor.
        File fileMimetype = new File(pawHome + "/etc/mime.types");
        boolean status = fileMimetype.exists();

        try {
            if (status) {
                final Properties props = pawServer.server.props;
                List<String> lines = getFileAsList(fileMimetype);
                for (final String line : lines) {
                    // The line is split on each single whitespace character, so "text/html\thtml"
                    // gives two columns, while two spaces in a row give an empty middle column and
                    // more than two columns.
                    String[] col = line.split("\\s");
                    if (!line.startsWith("#")) {
                        switch (col.length) {
                            case 1:
                                // A line with a single token removes the mapping "mime.<token>".
                                props.remove("mime." + col[0].trim());
                                break;
                            case 2:
                                // Two columns map the extension to the type, for example
                                // "text/html html" sets "mime.html" to "text/html"; lines with
                                // more columns are ignored.
                                props.setProperty("mime." + col[1].trim(),
                                        col[0].trim());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the application into foreground using startActivity and waits until the activity has received a focus event.
     */
    public static void putActivityIntoForeground() {
        // Nothing is done in runtime mode or when the activity is already registered and focused.
        if (!isRuntime && (getActivity() == null || !getActivity().hasWindowFocus())) {
            // Bring activity into foreground, even when it is not running!
            try {
                Intent notificationIntent = new Intent(service, Class
                        .forName(activityClass));
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the activity is started from a service context rather
                // than from an activity.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(notificationIntent);
            } catch (ClassNotFoundException cnf) {
                Log.e(TAG, "Could not bring activity into foreground: "
                        + cnf.getMessage());
            }

            // Wait until activity has the window focus
            while (getActivity() == null || !getActivity().hasWindowFocus()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Don't care
                }
            }
        }
    }

    /**
     * Register a ServiceListener to be notified of service state change events
     *
     * @param listener
     *            ServiceListener instance
     */
    public static void registerServiceListener(ServiceListener listener) {
        if (!serviceListeners.contains(listener))
            serviceListeners.add(listener);
    }

    /**
     * Set associated activity
     *
     * @param act
     */
    public static void setActivity(PawServerActivity act) {
        activity = act;
    }

    /**
     * Set reference to activity's handler
     *
     * @param handler
     */
    public static void setActivityHandler(Handler handler) {
        activityHandler = handler;
    }

    /**
     * Initialize latch with value 1 to wait for service
     *
     * @deprecated
     */
    @Deprecated
    public static void setUpLatch() {
        // Count 1 is released by the first startUp that gets past its server wait.
        startUpLatch = new CountDownLatch(1);
    }

    /**
     * Start service by creating pawServer
     *
     * @param Intent
     */
    private void startUp(Intent intent) {
        // Preferences are read first, so the flags tested below reflect the current settings.
        readPreferences();

        // If restartIpChanged feature is enabled, a BroadcastReceiver is
        // registered to get informed when an IP change occurs.
        if (ipChangedReceiver != null)
            unregisterReceiver(ipChangedReceiver);
        // The old receiver is dropped before a new one may be registered, so repeated starts never
        // leave two receivers.
        ipChangedReceiver = null;
        if (restartIpChanged) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    try {
                        String ipAddress = service.getPawServer().ipAddress;
                        if (ipAddress == null)
                            ipAddress = PawServerActivity.LOOPBACK_INTERFACE;
                        String localIpAddress = Utils.getLocalIpAddress();
                        if (localIpAddress == null)
                            localIpAddress = PawServerActivity.LOOPBACK_INTERFACE;
                        if (!ipAddress.equals(localIpAddress)) {
                            final Intent serviceIntent = new Intent(service, PawServerService.class);

                            // Try stopping service
                            service.stopService(serviceIntent);

                            // Restart
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    service.startService(serviceIntent);
                                }
                            }, 2000);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            registerReceiver(receiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            ipChangedReceiver = receiver;
        }

        // Everything below runs only when pawHome is an existing directory.
        if (pawHome != null && new File(pawHome).isDirectory()) {
            serverConfig = pawHome + "/conf/server.xml";

            // Get a wake lock to stop the cpu going to sleep
            if (useWakeLock && wakeLock == null && !(isRuntime)) {
                wakeLock = getWakeLock();
                wakeLock.acquire();
                Log.i(TAG, "WakeLock aquired");
            } else if (wakeLock != null && (!useWakeLock || isRuntime)) {
                wakeLock.release();
                wakeLock = null;
            }

            // Get Wifi Lock
            if (useWifiLock && wifiLock == null && !(isRuntime)) {
                wifiLock = getWifiLock();
                wifiLock.acquire();
                Log.i(TAG, "WiFiLock aquired");
            } else if (wifiLock != null && (!useWifiLock || isRuntime)) {
                wifiLock.release();
                wifiLock = null;
            }
            service = this; // save reference to stop service from other threads.
            ipAddress = Utils.getLocalIpAddress();
            // Runtime mode always binds to loopback, even when a network address exists.
            if (ipAddress == null || isRuntime)
                ipAddress = LOOPBACK_INTERFACE;

            // Display a notification so services can be stopped directly
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Log.d(TAG, TAG + " started");
            // Built before the server thread starts, so getDexClassLoader is ready for code that
            // runs during server start.
            buildDexClassLoader();

            // The pawServer module is started inside a thread, a Latch is
            // used to wait until its initialization is finished.
            final CountDownLatch latch = new CountDownLatch(1);
            (new Thread() {
                public void run() {
                    try {
                        // Autostart scripts.
                        autoStart("etc/init/0", "^s.*");
                        // Create Server instance
                        pawServer = new PawServer(serverConfig, ipAddress,
                                pawHome);
                        // When the server fails to start, the latch is released early and running
                        // stays false, so the waiting thread calls stopSelf.
                        if (pawServer == null
                                || !pawServer.serverStarted) {
                            latch.countDown();
                            return;
                        }
                        running = true;
                        if (!isRuntime)
                            displayNotification();
                        // Must be behind PawServer constructor
                        pawServer.server.props.put("serviceContext",
                                PawServerService.this);

                        // Set actual port
                        serverPort = (String) pawServer.server.props.get("port");

                        // Delete files in tmp directory
                        deleteTmpDirectory();

                        // These "s" scripts in etc/init/1 run after the server is up and the tmp
                        // directory has been reset.
                        autoStart("etc/init/1", "^s.*");

                        // Exec autostart scripts if enabled
                        if (execAutostartScripts)
                            autoStart("autostart", ".*");

                        loadMimetypes();

                        // Finished startUp. Count down Latch.
                        latch.countDown();

                        if (pawServer.adminActive) {
                            // Integer.decode accepts decimal, hex such as "0x1F91" or octal; a bad
                            // value throws on this thread and reaches uncaughtException.
                            int adminPort = Integer
                                    .decode(pawServer.adminPort);
                            pawAdmin = new PawAdmin(pawServer,
                                    adminPort,
                                    pawServer.adminUser,
                                    pawServer.adminPass,
                                    pawHome);
                        }
                    } finally {
                        // The finally block releases the latch even if a step above throws;
                        // counting down an already released latch has no effect.
                        latch.countDown();
                    }

                }
            }).start();

            try {
                // Blocks the thread that delivered the start command until server initialization
                // is finished or has failed.
                latch.await(); // Wait for pawServer initialization
                decrementLatch();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            // Re-acquires a lock that exists but is no longer held, for example after a release
            // elsewhere.
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire();
            if (wifiLock != null && !wifiLock.isHeld())
                wifiLock.acquire();
            if (!isRuntime) {
                sendBroadcast(new Intent(PawServerWidget.WIDGET_INTENT_UPDATE));
            }
            // A failed start stops the service, and onDestroy then resets its state.
            if (!running)
                stopSelf();
            // Listeners get the final running flag, so they also learn about a failed start.
            for (int i = 0; i < serviceListeners.size(); i++) {
                serviceListeners.get(i).onServiceStart(running);
            }
        }
    }

    /**
     * UnRegister a ServiceListener
     *
     * @param listener ServiceListener instance
     */
    public static void unregisterServiceListener(ServiceListener listener) {
        serviceListeners.remove(listener);
    }

    /**
     * Wait for service to be started.
     *
     * @param timeoutInSeconds
     *            Max seconds to wait
     * @return true if the service start was signaled within the timeout, false otherwise.
     * @deprecated
     */
    @Deprecated
    public static boolean waitForService(long timeoutInSeconds) {
        boolean ret = false;
        try {
            // setUpLatch must have been called first, because startUpLatch is null otherwise.
            ret = startUpLatch
                    .await(timeoutInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.w(TAG, e.toString());
        }
        return ret;
    }

    /**
     * Search for external dex files (jar, apk) within the specified directory and create class loader that specifies the
     * external file dex files as search path for classes.
     *
     * @return
     */
    public boolean buildDexClassLoader() {
        boolean res = true;
        try {
            File dexDirectoryFile = new File(pawHome + "/" + dexDir);
            // Collects .jar and .apk paths joined by the path separator, for example
            // "/p/webconf/dex/a.jar:/p/webconf/dex/b.apk", and then trims the trailing separator.
            String jars = "";
            if (dexDirectoryFile.isDirectory()) {
                File[] files = dexDirectoryFile.listFiles();
                for (File file : files) {
                    String fileName = file.getName().toLowerCase();
                    if (fileName.endsWith(".jar") || fileName.endsWith(".apk")) {
                        jars += file.getAbsolutePath() + System.getProperty("path.separator");
                    }
                }
                if (jars.length() > 0) {
                    jars = jars.substring(0, jars.lastIndexOf(System.getProperty("path.separator")));
                }
            }
            if (jars.length() > 0) {
                Log.i(TAG, "Loading additional dex files: " + jars);
                // Optimized dex output goes to the cache directory, and the app class loader is
                // the parent, so app classes still resolve.
                dexClassLoader = new DexClassLoader(jars, getCacheDir().getAbsolutePath(), null, getClassLoader());
                externalDexClassesLoaded = true;
            } else {
                dexClassLoader = getClassLoader();
                externalDexClassesLoaded = false;
            }
        } catch (Exception ex) {
            // On any failure it falls back to the app class loader and returns false.
            ex.printStackTrace();
            dexClassLoader = getClassLoader();
            externalDexClassesLoaded = false;
            res = false;
        }
        return res;
    }

    /**
     * Returns the dexClassLoader if class loader for additional dex files successfully created. Otherwise the default
     * class loader is returned.
     *
     * @return ClassLoader
     */
    public ClassLoader getDexClassLoader() {
        return dexClassLoader;
    }

    /**
     * Get server
     *
     * @return
     */
    public PawServer getPawServer() {
        return pawServer;
    }

    /**
     * Get a wake lock to stop the cpu going to sleep
     *
     * @return
     */
    public PowerManager.WakeLock getWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Each call creates a new partial lock that keeps the CPU awake; the caller must acquire
        // and release it.
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * Get WiFi Lock
     *
     * @return WifiLock
     */
    public WifiManager.WifiLock getWifiLock() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Each call creates a new full WiFi lock that keeps the radio active; the caller must
        // acquire and release it.
        return wm.createWifiLock(
                WifiManager.WIFI_MODE_FULL, TAG);
    }

    /**
     * Read preferences
     */
    public void readPreferences() {
        // Each key falls back to the field's current value, so a missing key keeps the earlier
        // setting; this is the same file that Preferences edits and ResetConfigurationPreference
        // clears.
        SharedPreferences pref = getSharedPreferences("PawServer", MODE_PRIVATE);
        hideNotificationIcon = pref.getBoolean("HideNotificationIcon", hideNotificationIcon);
        execAutostartScripts = pref.getBoolean("ExecAutostartScripts", execAutostartScripts);
        useWakeLock = pref.getBoolean("UseWakeLock", useWakeLock);
        showUrlInNotification = pref.getBoolean("ShowUrlInNotification", showUrlInNotification);
        pawHome = pref.getString("PawHome", pawHome);
        restartIpChanged = pref.getBoolean("RestartIpChanged", restartIpChanged);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resource lookup errors are ignored.
        try {
            notificationTitle = getString(R.string.bdp_deep_gray);
            notificationMessage = getString(R.string.bdp_dark_gray);
            appName = getText(org.xwalk.core.R.string.color_picker_border_color).toString();
            notificationDrawableId = org.xwalk.core.R.drawable.button_compat;
        } catch (Exception ex) {

        }
        // Replaces the process-wide default handler, so an uncaught exception on any thread
        // without its own handler is only logged.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onDestroy() {
        try {
            AndroidInterface.shutdownListenersAndServices();
        } catch (Exception ex) {
            Log.e(TAG, "Error shutting down AndroidInterface Listeners & Services: " + ex.toString());
        }
        // The "k" scripts in etc/init/1 run while the server is still open, mirroring the order of
        // the "s" scripts at start.
        autoStart("etc/init/1", "^k.*");

        if (AndroidInterface.mediaPlayerService != null) {
            try {
                unbindService(AndroidInterface.mediaPlayerService);
                AndroidInterface.mediaPlayerService = null;
            } catch (Exception ex) {
                // Don't care.
            }
        }

        super.onDestroy();
        try {
            // Only non-https servers have their listening socket closed here; for https the whole
            // process is killed further down.
            if (pawServer != null && pawServer.serverStarted && !pawServer.server.protocol.equals("https")) {
                pawServer.server.listen.close();
                pawServer.server.close();
                Log.d(TAG, "Closing port " + pawServer.port);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (pawAdmin != null) {
            pawAdmin.closeAllSockets();
        }
        Log.d(TAG, TAG + " stopped");
        // Cleared before the widget broadcast, so the widget redraws as stopped.
        running = false;
        if (!isRuntime)
            clearNotification();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, TAG + " Wake Lock released ("
                    + ((!wakeLock.isHeld()) ? "ok" : "error") + ")");
            wakeLock = null;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            Log.d(TAG, TAG + " WiFi Lock released ("
                    + ((!wifiLock.isHeld()) ? "ok" : "error") + ")");
            wifiLock = null;
        }
        try {
            // Camera errors are swallowed, so teardown always continues.
            CameraPreview cp = CameraPreview.getInstance();
            if (cp.getCamera() != null) {
                cp.stop();
            }
        } catch (Throwable ex) {
        }
        if (pawServer != null && pawServer.server.protocol.equals("https")) {
            // Kill the process once the widget update broadcast has been delivered
            sendOrderedBroadcast(
                    new Intent(PawServerWidget.WIDGET_INTENT_UPDATE),
                    null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    },
                    null, -1, null, null);
        } else {
            sendBroadcast(new Intent(PawServerWidget.WIDGET_INTENT_UPDATE));
        }
        // The "k" scripts in etc/init/0 run last, after the server and locks are gone.
        autoStart("etc/init/0", "^k.*");
        for (int i = 0; i < serviceListeners.size(); i++) {
            serviceListeners.get(i).onServiceStop(running);
        }
        // Unregistered here so that a destroyed service leaves no connectivity receiver behind.
        if (ipChangedReceiver != null)
            unregisterReceiver(ipChangedReceiver);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Used by older platforms that call onStart instead of onStartCommand.
        startUp(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startUp(intent);

        // START_STICKY lets the system recreate the service after a kill; startUp ignores the
        // intent, so a null intent is handled.
        return START_STICKY;
    }

    /**
     * Only the message is logged, and the thread's own stack trace is not kept.
     */
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught Exception: " + throwable.getMessage());
    }

}
