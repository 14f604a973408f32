/*
 * Reads and writes WebSocket frames directly on a socket's streams. readMessage reads frames until
 * one has the FIN bit set. It unmasks each payload with that frame's four-byte key and joins the
 * payloads, returning them with the last nonzero opcode seen. getBytes and getIntFromBytes supply
 * the exact-length reads and the length decoding. The sendMessage overloads write one unmasked
 * final frame, choosing the 7-bit, 16-bit or 64-bit length form from the payload size.
 */
package de.fentelix.android.pawserver.websocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.callelix.handler.android.websocket.util.WebSocketMessageUtil;

public class WebSocketMessage {

	/**
	 * Marker values in the 7-bit length field: 126 means a 2-byte length follows, 127 means an
	 * 8-byte length follows.
	 */
	public static final int TWO_BYTE_FRAME = 126;	
	public static final int EIGHT_BYTE_FRAME = 127;

	/**
	 * First header byte of a complete, unfragmented frame: the 0x80 FIN bit plus the opcode, so
	 * 129 = 128 + text opcode 1 and 130 = 128 + binary opcode 2.
	 */
	public static final int SINGLE_TEXT_MESSAGE = 129;
	public static final int SINGLE_BINARY_MESSAGE = 130;
	
	public static final int OPCODE_CONNECTION_CLOSE = 8;	
	public static final int OPCODE_PING_FRAME = 9;
	public static final int OPCODE_PONG_FRAME = 10;
	public static final int OPCODE_TEXT_FRAME = 1;
	public static final int OPCODE_BINARY_FRAME = 2;
	public static final int OPCODE_CONTINUATION_FRAME = 0;
	
	/**
	 * Blocks until exactly len bytes have arrived, looping because one read may return fewer. It
	 * reads in chunks of at most 8192 bytes, so a large claimed length is not allocated all at
	 * once. A length of zero returns an empty array, and end of stream before len bytes throws
	 * EOFException.
	 */
	public static byte[] getBytes(InputStream is, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int read = 0;
		while (read < len) {
			int n = is.read(chunk, 0, Math.min(chunk.length, len - read));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			read += n;
		}
		
		return buffer.toByteArray();
	}
	
	public static String getBytesAsHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("[0x%02x]", data[i]));
		}
		return sb.toString();
	}
	
	/**
	 * Big-endian decode: byte i is shifted left by 8*(n-1-i), so {0x01, 0x02} gives 0x0102 = 258.
	 */
	public static int getIntFromBytes(byte[] byteArray) {
		long value = 0;
		for (int i = 0; i < byteArray.length; i++) {
			value += (long) ((byteArray[i] & 0xff) << (8 * (byteArray.length - 1 - i)));
		}
		return (int)value;
	}
	
	public static WebSocketMessageContent readMessage(Socket socket) throws IOException  {
		
		InputStream inputStream = socket.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		boolean fin;		
		int tmp, opcode = 0;
		int length;
		
		do {
			tmp = inputStream.read();
			
			// The top bit of the first header byte is FIN, and the low four bits are the opcode.
			if ((tmp >> 7) == 1) {
				fin = true;
			} else {
				fin = false;
			}
			
			tmp &= 15;
			
			// Continuation frames carry opcode 0, so keeping the last nonzero opcode preserves the
			// message type set by the first fragment.
			if (tmp != 0) {
				opcode = tmp;
			}
			
			tmp = inputStream.read();
			
			boolean masking;

			// In the second byte, the top bit says a masking key follows, and the low seven bits
			// hold the payload length or a 126/127 marker.
			if ((tmp >> 7) == 1) {
				masking = true;
			} else {
				masking = false;
			}

			length = tmp & 127;

			switch (length) {
			case TWO_BYTE_FRAME:
				length = getIntFromBytes(getBytes(inputStream, 2));
				break;
			case EIGHT_BYTE_FRAME: {
				long longLength = 0;
				for (byte b : getBytes(inputStream, 8)) {
					longLength = (longLength << 8) | (b & 0xff);
				}
				// Rejects 64-bit lengths that cannot fit in an int, because the whole payload is
				// read into a single array.
				if (longLength < 0 || longLength > Integer.MAX_VALUE) {
					throw new IOException("Invalid frame length: " + longLength);
				}
				length = (int) longLength;
				break;
			}
			}

			int i = 0;

			byte[] masks = new byte[4];
			
			if (masking)
				masks = getBytes(inputStream, 4);
			
			byte[] msg = getBytes(inputStream, length);
			
			if (masking) {
				// Payload byte i is XORed with key byte i mod 4.
				while (i < msg.length) {
					output.write( (byte) (msg[i] ^ masks[i % 4]) ); i++;
				}
			} else {
				output.write(msg);
			}
			
		} while (fin != true);
		
		// The content holds all fragment payloads in the order they arrived.
		return new WebSocketMessageContent(output.toByteArray(), opcode);
	}

	/**
	 * The text is encoded as UTF-8 and sent as one final text frame.
	 */
	public static void sendMessage(String content, Socket socket) throws IOException {
		sendMessage(content.getBytes("UTF-8"), SINGLE_TEXT_MESSAGE, socket);
	}
	
	public static void sendMessage(byte[] content, int frameType, Socket socket) throws IOException {
		
		OutputStream outputStream = socket.getOutputStream();
		outputStream.write(frameType);
		
		// Lengths up to 125 fit directly in the second byte; the mask bit is never set on outgoing
		// frames.
		if (content.length <= 125) {
			outputStream.write(content.length);
			outputStream.write(content);
		} else if (content.length < Math.pow(2, 16)) {
			outputStream.write(TWO_BYTE_FRAME);
			
			// Writes the int big-endian into 4 bytes and keeps the low two as the 16-bit length;
			// for example, 300 gives 0x01 0x2C.
			byte[] bytes = ByteBuffer.allocate(4).putInt(content.length).array();
			byte[] twoBytes = new byte[2];
			twoBytes[0] = bytes[2];
			twoBytes[1] = bytes[3];
			
			outputStream.write(twoBytes);
			outputStream.write(content);
		} else {
			outputStream.write(EIGHT_BYTE_FRAME);
			outputStream.write(WebSocketMessageUtil.toByteArray(Long.valueOf(content.length)));
			outputStream.write(content);
		}
	}
	
	public static void sendMessage(byte[] content, Socket socket) throws IOException {
		sendMessage(content, SINGLE_BINARY_MESSAGE, socket);
	}
}
