/*
 * Replacement for the Brazil web server's file handler (not served by any registry), written from
 * what this app calls.
 */
package sunlabs.brazil.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * Serves the files under "prefix.root" (relative to the server's "root"), a folder by its
 * index.html, each with the content type of the "mime.&lt;extension&gt;" property.
 * A missing file is left to the next handler.
 */
public class ResourceHandler implements Handler {

    private Server server;
    private File root;

    public boolean init(Server server, String prefix) {
        this.server = server;
        root = getRoot(server.props, prefix);
        return true;
    }

    public boolean respond(Request request) throws IOException {
        if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
            return false;
        }
        File file = new File(root, URLDecoder.decode(request.url, "UTF-8"));
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            return false;
        }
        String name = file.getName();
        String type = server.props.getProperty("mime." + name.substring(name.lastIndexOf('.') + 1).toLowerCase(),
                "application/octet-stream");
        request.sendResponse(readFile(file), type);
        return true;
    }

    /**
     * @return the bytes of the named file under the handler's root
     * @throws IOException when there is no such file
     */
    public static byte[] getResourceBytes(Properties props, String prefix, String name) throws IOException {
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(getRoot(props, prefix), name);
        }
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return readFile(file);
    }

    private static File getRoot(Properties props, String prefix) {
        File root = new File(props.getProperty(prefix + "root", "."));
        return root.isAbsolute() ? root : new File(props.getProperty("root", "."), root.getPath());
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
