/*
 * Serves WebSocket upgrades inside the Brazil server. respond checks the upgrade headers, answers
 * 101 with the key from accept and registers the socket. It then holds the request's thread in a
 * read loop until the client closes or the socket fails, and finally drops the socket from its
 * list. init must run first, because the loop logs through the stored server and prefix.
 */
package org.callelix.handler.android.websocket;

import android.util.Base64;

import de.fentelix.android.pawserver.websocket.WebSocketMessage;
import de.fentelix.android.pawserver.websocket.WebSocketMessageContent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

/**
 * Completes the WebSocket handshake and keeps each open socket listed under its
 * Sec-WebSocket-Protocol, so that WebSocketUtil can push messages to it. The request's thread
 * then reads the client's frames: a ping is answered, a close ends the connection.
 */
public class WebSocketHandler implements Handler {

    /**
     * This fixed GUID is defined by the WebSocket protocol and is appended to the client's key
     * before hashing.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * The key "" holds sockets that named no protocol. The lists are CopyOnWriteArrayList, so
     * senders can iterate them while sockets join or leave.
     */
    private final Hashtable<String, List<Socket>> protocolSocketMapping = new Hashtable<String, List<Socket>>();
    private Server server;
    private String prefix;

    public boolean init(Server server, String prefix) {
        this.server = server;
        this.prefix = prefix;
        return true;
    }

    public Hashtable<String, List<Socket>> getProtocolSocketMapping() {
        return protocolSocketMapping;
    }

    public boolean respond(Request request) throws IOException {
        String key = request.getRequestHeader("Sec-WebSocket-Key");
        // Returning false lets later handlers answer ordinary requests.
        if (key == null || !"websocket".equalsIgnoreCase(request.getRequestHeader("Upgrade"))) {
            return false;
        }
        String protocol = request.getRequestHeader("Sec-WebSocket-Protocol");
        Socket socket = request.sock;
        OutputStream out = socket.getOutputStream();
        // The client's protocol is echoed back verbatim, and only when it sent one.
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept(key) + "\r\n"
                + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
        out.flush();

        List<Socket> sockets;
        String listedUnder = protocol == null ? "" : protocol;
        // Lookup and insert share one lock, so two first sockets of the same protocol cannot each
        // create a list and lose one.
        synchronized (protocolSocketMapping) {
            sockets = protocolSocketMapping.get(listedUnder);
            if (sockets == null) {
                sockets = new CopyOnWriteArrayList<Socket>();
                protocolSocketMapping.put(listedUnder, sockets);
            }
        }
        sockets.add(socket);
        try {
            while (true) {
                WebSocketMessageContent message = WebSocketMessage.readMessage(socket);
                if (message.getOpcode() == WebSocketMessage.OPCODE_CONNECTION_CLOSE) {
                    // A close is answered with an empty close frame. 0x80 sets the FIN bit, which
                    // marks the frame as final.
                    WebSocketMessage.sendMessage(new byte[0], 0x80 | WebSocketMessage.OPCODE_CONNECTION_CLOSE, socket);
                    break;
                } else if (message.getOpcode() == WebSocketMessage.OPCODE_PING_FRAME) {
                    WebSocketMessage.sendMessage(message.getContent(), 0x80 | WebSocketMessage.OPCODE_PONG_FRAME, socket);
                } else {
                    // Data frames from the client are only logged by size.
                    server.log(Server.LOG_DIAGNOSTIC, prefix, protocol + ": message of " + message.getContent().length + " bytes");
                }
            }
        } catch (IOException e) {
            server.log(Server.LOG_DIAGNOSTIC, prefix, protocol + ": " + e);
        } finally {
            // Removal happens in finally, so a closed or failed socket no longer receives pushed
            // messages.
            sockets.remove(socket);
        }
        return true;
    }

    private static String accept(String key) throws IOException {
        try {
            // For example, key "dGhlIHNhbXBsZSBub25jZQ==" gives "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=".
            // NO_WRAP keeps the result on one line, because a line break would end the header
            // early.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes("ISO-8859-1"));
            return Base64.encodeToString(sha1, Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
