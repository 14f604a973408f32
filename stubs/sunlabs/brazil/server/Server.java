/*
 * Replacement for the Brazil web server (not served by any registry), written from what this
 * app's PawServer and handlers call: a small HTTP server configured by Brazil-style properties
 * (name.class, name.handlers, ...), one request per connection, each on its own thread.
 */
package sunlabs.brazil.server;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class Server implements Runnable {

    public static final int LOG_ERROR = 1;
    public static final int LOG_LOG = 3;
    public static final int LOG_DIAGNOSTIC = 5;

    public Properties props;
    public Handler handler;
    public ServerSocket listen;
    public String protocol = "http";
    public int logLevel = LOG_LOG;
    public PrintStream logStream = System.err;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

    public Server(Properties props) {
        this.props = props;
    }

    /**
     * Makes the main handler, named by the property "handler".
     *
     * @return false when it cannot be made
     */
    public boolean init() {
        handler = loadHandler(props.getProperty("handler", "main"));
        return handler != null;
    }

    /**
     * Makes the handler whose class is the property "name.class" and lets it read its settings
     * under the prefix "name.".
     *
     * @return the handler, or null (logged) when it cannot be made or its init fails
     */
    public Handler loadHandler(String name) {
        String className = props.getProperty(name + ".class");
        try {
            Handler h = (Handler) Class.forName(className).newInstance();
            if (h.init(this, name + ".")) {
                return h;
            }
            log(LOG_ERROR, name, "init failed: " + className);
        } catch (Exception e) {
            log(LOG_ERROR, name, "cannot load " + className + ": " + e);
        }
        return null;
    }

    /**
     * Accepts connections on listen in a thread of its own.
     */
    public void start() {
        Thread thread = new Thread(this, "Server-" + listen.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (!listen.isClosed()) {
            try {
                final Socket socket = listen.accept();
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (IOException e) {
                // closed, or a connection that failed before it was accepted
            }
        }
    }

    /**
     * Reads one request from the socket and answers it, then closes the socket.
     */
    public void serve(Socket socket) {
        clients.add(socket);
        try {
            Request request = new Request(this, socket);
            if (request.getRequest()) {
                respond(request);
            }
        } catch (IOException e) {
            log(LOG_DIAGNOSTIC, socket.getInetAddress(), e.toString());
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Hands the request to the main handler; answers 404 when no handler took it.
     */
    public void respond(Request request) throws IOException {
        log(LOG_LOG, request.method, request.url);
        if (!handler.respond(request)) {
            request.sendError(404, request.url + " not found");
        }
    }

    /**
     * Stops accepting and closes the open connections.
     */
    public void close() {
        try {
            if (listen != null) {
                listen.close();
            }
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /**
     * Writes a line to the log stream when the level is within logLevel.
     */
    public synchronized void log(int level, Object obj, String message) {
        if (level <= logLevel && logStream != null) {
            logStream.println(new Date() + " " + (obj == null ? "" : obj + ": ") + message);
        }
    }
}
