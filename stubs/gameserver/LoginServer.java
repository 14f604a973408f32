// Stand-in for the game's login server: a small loopback HTTP server for runs and tests.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers the login API calls the client makes (notice, step log, server
 * state) and serves files below a web folder at /client/web/.
 */
public class LoginServer {

    private static final String H5_API_PATH = "/services/h5api.php";
    private static final String WEB_PREFIX = "/client/web/";
    /** Notice text: "Test server notice: welcome to the game, have fun!" */
    private static final String NOTICE = "\u6d4b\u8bd5\u670d\u516c\u544a\uff1a"
            + "\u6b22\u8fce\u8fdb\u5165\u6e38\u620f\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01";

    private final File webFolder;
    private final int csvt;
    private final List<JSONObject> received =
            Collections.synchronizedList(new ArrayList<JSONObject>());
    private HttpServer server;
    private int port;

    /**
     * @param webFolder folder served at /client/web/
     * @param csvt value answered for the server state call; 0 or less means
     *             the server is under maintenance
     */
    public LoginServer(File webFolder, int csvt) {
        this.webFolder = webFolder;
        this.csvt = csvt;
    }

    /** Starts the server on 127.0.0.1 and a free port, and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleExchange(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public String loginApiUrl() {
        return url() + "/client_login_api.php";
    }

    /** Every MSG object received so far, in order. */
    public List<JSONObject> received() {
        return received;
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());

        if ("POST".equals(method)) {
            handlePost(exchange, path, new String(body, "UTF-8"));
        } else if ("GET".equals(method) && path.startsWith(WEB_PREFIX)) {
            handleFile(exchange, path.substring(WEB_PREFIX.length()));
        } else {
            sendText(exchange, 404, "not found");
        }
    }

    private void handlePost(HttpExchange exchange, String path, String body)
            throws IOException {
        JSONObject msg = parseMsg(body);
        if (msg == null) {
            sendText(exchange, 404, "not found");
            return;
        }
        received.add(msg);

        String func = msg.optString("FUNC");
        try {
            if (H5_API_PATH.equals(path) && "169003".equals(func)) {
                if (csvt > 0) {
                    sendJson(exchange, ok(new JSONObject().put("CSVT", csvt)));
                } else {
                    sendText(exchange, 503, "maintenance");
                }
            } else if (!H5_API_PATH.equals(path) && "LoginUI.getChannelNotice".equals(func)) {
                JSONObject notice = new JSONObject();
                notice.put("ServerUrl", url());
                notice.put("Notice", NOTICE);
                sendJson(exchange, ok(notice));
            } else if ("LoginUI.SetMacStep".equals(func)) {
                sendJson(exchange, ok(new JSONObject().put("result", 1)));
            } else {
                sendText(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads the MSG field of a form-urlencoded body; null if absent or not JSON. */
    private static JSONObject parseMsg(String body) {
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                if ("MSG".equals(key)) {
                    return new JSONObject(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            // malformed body or MSG
        }
        return null;
    }

    private static JSONObject ok(JSONObject body) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("body", body);
        return result;
    }

    private void handleFile(HttpExchange exchange, String relative) throws IOException {
        Path base = webFolder.toPath().toAbsolutePath().normalize();
        Path target;
        try {
            target = base.resolve(relative).normalize();
        } catch (RuntimeException e) {
            target = null;
        }
        if (target == null || !target.startsWith(base) || !Files.isRegularFile(target)) {
            sendText(exchange, 404, "not found");
            return;
        }
        String name = target.getFileName().toString();
        String type;
        if (name.endsWith(".json")) {
            type = "application/json";
        } else if (name.endsWith(".html")) {
            type = "text/html";
        } else {
            type = "application/octet-stream";
        }
        send(exchange, 200, type, Files.readAllBytes(target));
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
    }

    private static void sendText(HttpExchange exchange, int code, String text)
            throws IOException {
        send(exchange, code, "text/plain", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 sends "Content-Length: 0"; 0 would mean chunked
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.flush();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
