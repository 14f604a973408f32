/*
 * Replacement for the Brazil web server's request (not served by any registry), written from what
 * this app's handlers and filters call.
 */
package sunlabs.brazil.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import sunlabs.brazil.util.http.MimeHeaders;

/**
 * One HTTP request. After getRequest, in is positioned at the body, which is left for the
 * handler to read.
 */
public class Request {

    public Server server;
    public Socket sock;
    public String method;
    public String url;
    public String query;
    public String protocol;
    public MimeHeaders headers = new MimeHeaders();
    public InputStream in;
    public byte[] postData;
    public MimeHeaders responseHeaders = new MimeHeaders();
    public int statusCode = 200;

    /** While set (by a FilterHandler), an answer is kept in captured instead of being sent. */
    public boolean capturing = false;
    public byte[] captured;

    public Request(Server server, Socket sock) {
        this.server = server;
        this.sock = sock;
    }

    /**
     * Reads the request line and the headers.
     *
     * @return false when the connection brought no request
     */
    public boolean getRequest() throws IOException {
        in = sock.getInputStream();
        String[] line = readLine().split(" ");
        if (line.length < 2) {
            return false;
        }
        method = line[0];
        protocol = line.length > 2 ? line[2] : "HTTP/1.0";
        int q = line[1].indexOf('?');
        url = q < 0 ? line[1] : line[1].substring(0, q);
        query = q < 0 ? null : line[1].substring(q + 1);
        String header;
        while ((header = readLine()).length() > 0) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.add(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        return true;
    }

    /** Reads a header line byte by byte, so that nothing after the headers is taken from in. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    public String getRequestHeader(String name) {
        return headers.get(name);
    }

    public void sendResponse(String body, String type) throws IOException {
        sendResponse(body.getBytes("UTF-8"), type, 200);
    }

    public void sendResponse(byte[] body, String type) throws IOException {
        sendResponse(body, type, 200);
    }

    /**
     * Sends the answer with the response headers, or keeps it while a filter handler asks.
     *
     * @param type the content type; null keeps the one already in the response headers
     */
    public void sendResponse(byte[] body, String type, int code) throws IOException {
        statusCode = code;
        if (type != null) {
            responseHeaders.put("Content-Type", type);
        }
        if (capturing) {
            captured = body;
            return;
        }
        responseHeaders.put("Content-Length", String.valueOf(body.length));
        responseHeaders.put("Connection", "close");
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + reason(code) + "\r\n");
        for (int i = 0; i < responseHeaders.size(); i++) {
            head.append(responseHeaders.getKey(i)).append(": ").append(responseHeaders.get(i)).append("\r\n");
        }
        head.append("\r\n");
        OutputStream out = sock.getOutputStream();
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (!"HEAD".equals(method)) {
            out.write(body);
        }
        out.flush();
    }

    public void sendError(int code, String message) throws IOException {
        sendResponse(message.getBytes("UTF-8"), "text/plain; charset=UTF-8", code);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return code < 400 ? "OK" : "Error";
        }
    }
}
