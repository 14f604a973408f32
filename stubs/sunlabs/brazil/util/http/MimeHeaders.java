/*
 * Replacement for the Brazil web server's header list (not served by any registry), written from
 * what this app calls.
 */
package sunlabs.brazil.util.http;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP headers in the order they were added; names are compared without case.
 */
public class MimeHeaders {

    private final List<String[]> headers = new ArrayList<String[]>();

    /**
     * @return the value of the first header of that name, or null
     */
    public String get(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public void add(String name, String value) {
        headers.add(new String[] { name, value });
    }

    /**
     * Replaces every header of that name with one of this value.
     */
    public void put(String name, String value) {
        remove(name);
        add(name, value);
    }

    public void remove(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
    }

    public int size() {
        return headers.size();
    }

    public String getKey(int index) {
        return headers.get(index)[0];
    }

    public String get(int index) {
        return headers.get(index)[1];
    }
}
