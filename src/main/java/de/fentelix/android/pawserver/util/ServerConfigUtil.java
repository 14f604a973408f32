/*
 * Loads a plain key=value file into the app's private "PawServer" preferences. It reads the file
 * line by line and stores every accepted value through one editor that is committed at the end.
 */
package de.fentelix.android.pawserver.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ServerConfigUtil {

    /**
     * Writes the key=value lines of a preferences file into the "PawServer" preferences;
     * true and false are stored as booleans. Lines starting with # are comments.
     */
    public static void injectPreferences(Context context, File file) throws FileNotFoundException, IOException {
        SharedPreferences.Editor editor = context.getSharedPreferences("PawServer", Context.MODE_PRIVATE).edit();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // eq < 1 skips lines without '=' and lines that begin with it. The comment test
                // runs on the trimmed line, so "  #a=b" is skipped too.
                if (eq < 1 || line.trim().startsWith("#")) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                // Only the first '=' splits the line, so "a=b=c" stores key a with value "b=c".
                String value = line.substring(eq + 1).trim();
                // "TRUE" or "False" are stored as booleans, since both tests and parseBoolean
                // ignore case.
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else {
                    editor.putString(key, value);
                }
            }
        } finally {
            reader.close();
        }
        // If reading throws, this commit is never reached and nothing is stored. Otherwise listed
        // keys replace their old values and other keys are untouched.
        editor.commit();
    }
}
