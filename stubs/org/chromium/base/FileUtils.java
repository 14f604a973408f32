// Stand-in for the web runtime's base library: file helpers.
package org.chromium.base;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes a file, or a folder and everything below it.
     *
     * @return whether the file is gone
     */
    public static boolean recursivelyDeleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    recursivelyDeleteFile(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }
}
