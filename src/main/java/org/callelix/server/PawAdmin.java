package org.callelix.server;

import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * A second listener of the web server, on the admin port: it answers through the server's
 * handlers only requests that carry the admin user and password (HTTP basic authentication).
 */
public class PawAdmin {

    private final Server server;
    private final String credentials;
    private ServerSocket listen;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());

    public PawAdmin(PawServer pawServer, int port, String user, String pass, String pawHome) {
        server = pawServer.server;
        credentials = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP);
        try {
            listen = new ServerSocket(port, 50, InetAddress.getByName(pawServer.ipAddress));
            new Thread("PawAdmin-" + port) {
                public void run() {
                    acceptConnections();
                }
            }.start();
            server.log(Server.LOG_LOG, "PawAdmin", "listening on port " + port);
        } catch (IOException e) {
            server.log(Server.LOG_ERROR, "PawAdmin", "cannot listen on port " + port + ": " + e);
        }
    }

    private void acceptConnections() {
        while (!listen.isClosed()) {
            try {
                final Socket socket = listen.accept();
                sockets.add(socket);
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            Request request = new Request(server, socket);
            if (request.getRequest()) {
                if (credentials.equals(request.getRequestHeader("Authorization"))) {
                    server.respond(request);
                } else {
                    request.responseHeaders.put("WWW-Authenticate", "Basic realm=\"PawServer admin\"");
                    request.sendError(401, "Unauthorized");
                }
            }
        } catch (IOException e) {
            server.log(Server.LOG_DIAGNOSTIC, "PawAdmin", e.toString());
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Stops listening and closes the open connections.
     */
    public void closeAllSockets() {
        try {
            if (listen != null) {
                listen.close();
            }
        } catch (IOException e) {
            // already closed
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
