package org.callelix.server;

import android.util.Log;

import de.fentelix.android.pawserver.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import sunlabs.brazil.server.Server;

/**
 * The web server: reads the Brazil-style properties of conf/server.xml, binds the configured
 * port on ipAddress (the next free one where it is taken) and serves with the handlers that the
 * configuration names. Its log goes to logs/server.log under the server home. A server that
 * cannot start leaves serverStarted false.
 */
public class PawServer {

    private static final String TAG = "PawServer";
    public Server server;
    public boolean serverStarted = false;
    /** The configured port. */
    public String port;
    /** The port the server listens on. */
    public String serverPort;
    public String ipAddress;
    public boolean adminActive = false;
    public String adminPort;
    public String adminUser;
    public String adminPass;

    public PawServer(String serverConfig, String ipAddress, String pawHome) {
        this.ipAddress = ipAddress;
        Properties props = new Properties();
        server = new Server(props);
        try {
            File logs = new File(pawHome, "logs");
            logs.mkdirs();
            server.logStream = new PrintStream(new FileOutputStream(new File(logs, "server.log"), true), true, "UTF-8");

            InputStream in = new FileInputStream(serverConfig);
            try {
                props.loadFromXML(in);
            } finally {
                in.close();
            }
            if (props.getProperty("root") == null) {
                props.setProperty("root", pawHome);
            }
            server.logLevel = Integer.parseInt(props.getProperty("log", "3"));
            adminActive = Boolean.parseBoolean(props.getProperty("admin.active"));
            adminPort = props.getProperty("admin.port", "8081");
            adminUser = props.getProperty("admin.user");
            adminPass = props.getProperty("admin.pass");

            port = props.getProperty("port", "8080");
            int p = Integer.parseInt(port);
            while (!Utils.isPortAvailable(p)) {
                p++;
            }
            serverPort = String.valueOf(p);
            props.setProperty("port", serverPort);
            server.listen = new ServerSocket(p, 50, InetAddress.getByName(ipAddress));
            if (!server.init()) {
                server.listen.close();
                server.log(Server.LOG_ERROR, TAG, "no handler could be made");
                return;
            }
            server.start();
            serverStarted = true;
            server.log(Server.LOG_LOG, TAG, "started on " + ipAddress + ":" + serverPort);
        } catch (Exception e) {
            Log.e(TAG, "Server could not start: " + e);
            server.log(Server.LOG_ERROR, TAG, "could not start: " + e);
        }
    }
}
