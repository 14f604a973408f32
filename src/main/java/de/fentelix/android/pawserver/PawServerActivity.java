/*
 * Gives the server's screens a shared base. onCreate hands the runtime flag and server home to
 * PawServerService through its static fields. The options menu opens the log and settings screens,
 * and startService and stopService drive the service by an explicit intent. MessageHandler turns
 * the service's texts into toasts, while extractZip and deleteDirectory are static helpers that
 * unpack an archive and remove a folder tree.
 */
package de.fentelix.android.pawserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base activity of the web server's screens. An app that embeds the server sets
 * calledFromRuntime before onCreate: the service then serves INSTALL_DIR on the loopback
 * interface, without notification or locks.
 */
public class PawServerActivity extends Activity {

    /**
     * TAG and INSTALL_DIR are static and writable, so all instances share them. INSTALL_DIR must
     * hold the server home before onCreate when calledFromRuntime is set, because onCreate copies
     * it into the service.
     */
    public static String TAG = "PawServer";
    public static String INSTALL_DIR;
    public static final String LOOPBACK_INTERFACE = "127.0.0.1";
    /**
     * These ids are given to menu.add and matched again in onOptionsItemSelected.
     */
    private static final int MENU_LOG = 1;
    private static final int MENU_PREFERENCES = 2;
    public boolean calledFromRuntime = false;
    public MessageHandler messageHandler;

    /**
     * Shows the texts the service sends to the activity.
     */
    public static class MessageHandler extends Handler {

        /**
         * A weak reference keeps a queued message from holding a destroyed activity in memory.
         * handleMessage drops the message once the activity is gone.
         */
        private final WeakReference<PawServerActivity> activity;

        public MessageHandler(PawServerActivity activity) {
            // Binding to the main looper makes the toasts run on the UI thread, whichever thread
            // builds or posts to the handler.
            super(Looper.getMainLooper());
            this.activity = new WeakReference<PawServerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PawServerActivity act = activity.get();
            // A message without obj is ignored, and any other obj is shown through its toString.
            if (act != null && msg.obj != null) {
                Toast.makeText(act, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are static, so the activity created last decides them for the service.
        // Without the runtime flag, pawHome keeps whatever value it had.
        PawServerService.isRuntime = calledFromRuntime;
        if (calledFromRuntime) {
            PawServerService.pawHome = INSTALL_DIR;
        }
    }

    /**
     * Unpacks a zip archive below dir.
     *
     * @param files receives the name and size of each file written
     */
    public static void extractZip(InputStream in, String dir, HashMap<String, Integer> files) throws IOException {
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // Entry names resolve against dir. Parent folders are made even when the archive lists
            // no directory entries, and existing files are overwritten.
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                // size counts the bytes actually read, so an empty entry is recorded as 0. A name
                // that appears twice keeps the later size.
                int size = 0;
                int n;
                try {
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        size += n;
                    }
                } finally {
                    out.close();
                }
                files.put(entry.getName(), size);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Deletes a folder with everything below it.
     *
     * @param keep files it accepts are left in place; null deletes all
     * @return whether the folder itself is gone
     */
    public static boolean deleteDirectory(File path, FileFilter keep) {
        // listFiles gives null when path is no readable directory. In that case only path.delete
        // is tried, which removes a plain file.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                // A kept entry is skipped whole, folder contents included. It leaves its parent
                // non-empty, so that parent's delete and the result are false.
                if (keep != null && keep.accept(file)) {
                    continue;
                }
                if (file.isDirectory()) {
                    // Nested results are ignored, and only the final delete of path decides the
                    // return value.
                    deleteDirectory(file, keep);
                } else {
                    file.delete();
                }
            }
        }
        return path.delete();
    }

    public void startService() {
        // An explicit intent names the service class. Repeated calls reach the running instance as
        // new start commands rather than new services.
        startService(new Intent(this, PawServerService.class));
    }

    public void stopService() {
        stopService(new Intent(this, PawServerService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_LOG, Menu.NONE, "服务器日志");
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, "设置");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids go to the superclass, which returns false for items it does not handle.
        switch (item.getItemId()) {
            case MENU_LOG:
                startActivity(new Intent(this, LogFileActivity.class));
                return true;
            case MENU_PREFERENCES:
                startActivity(new Intent(this, Preferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
