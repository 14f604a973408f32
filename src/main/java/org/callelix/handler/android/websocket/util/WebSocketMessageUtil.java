package org.callelix.handler.android.websocket.util;

import java.nio.ByteBuffer;

public class WebSocketMessageUtil {

    /**
     * @return the value as 8 bytes, most significant first (a frame's 8-byte length)
     */
    public static byte[] toByteArray(Long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
