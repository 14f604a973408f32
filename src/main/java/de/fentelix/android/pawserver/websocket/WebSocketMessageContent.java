package de.fentelix.android.pawserver.websocket;

/**
 * The payload of a WebSocket message and the opcode of its first frame.
 */
public class WebSocketMessageContent {

    private final byte[] content;
    private final int opcode;

    public WebSocketMessageContent(byte[] content, int opcode) {
        this.content = content;
        this.opcode = opcode;
    }

    public byte[] getContent() {
        return content;
    }

    public int getOpcode() {
        return opcode;
    }
}
