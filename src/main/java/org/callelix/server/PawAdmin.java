package org.callelix.server;

import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * A second listener of the web server, on the admin port: it answers through the server's
 * handlers only requests that carry the admin user and password (HTTP basic authentication).
 */
public class PawAdmin {

    private final Server admin;

    public PawAdmin(PawServer pawServer, int port, String user, String pass, String pawHome) {
        final Server server = pawServer.server;
        final String credentials = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP);
        admin = new Server(server.props);
        admin.logStream = server.logStream;
        admin.logLevel = server.logLevel;
        admin.handler = new Handler() {
            public boolean init(Server s, String prefix) {
                return true;
            }

            public boolean respond(Request request) throws IOException {
                if (credentials.equals(request.getRequestHeader("Authorization"))) {
                    return server.handler.respond(request);
                }
                request.responseHeaders.put("WWW-Authenticate", "Basic realm=\"PawServer admin\"");
                request.sendError(401, "Unauthorized");
                return true;
            }
        };
        try {
            admin.listen = new ServerSocket(port, 50, InetAddress.getByName(pawServer.ipAddress));
            admin.start();
            admin.log(Server.LOG_LOG, "PawAdmin", "listening on port " + port);
        } catch (IOException e) {
            admin.log(Server.LOG_ERROR, "PawAdmin", "cannot listen on port " + port + ": " + e);
        }
    }

    /**
     * Stops listening and closes the open connections.
     */
    public void closeAllSockets() {
        admin.close();
    }
}
