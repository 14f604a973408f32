package de.fentelix.android.pawserver.util;

import android.util.Log;

import de.fentelix.android.pawserver.PawServerService;
import de.fentelix.android.pawserver.websocket.WebSocketMessage;

import java.net.Socket;
import java.util.List;

import org.callelix.handler.android.websocket.WebSocketHandler;

import sunlabs.brazil.server.ChainHandler;
import sunlabs.brazil.server.Handler;

/**
 * Utils to help WebSockets
 */
public class WebSocketUtil {

	/**
	 * Gets socket list for a protocol.
	 */
	public static List<Socket> getSocketsForProtocol(String protocol) {

		// Stays null when the server's handler chain has no WebSocketHandler.
		WebSocketHandler webSocketHandler = null;

		// Assumes the server's root handler is a ChainHandler and only searches its direct
		// handlers, taking the first WebSocketHandler.
		ChainHandler mainHandler = (ChainHandler) PawServerService
				.getService().getPawServer().server.handler;
		for (int i = 0; i < mainHandler.handlers.length; i++) {
			Handler handler = mainHandler.handlers[i];
			if (handler instanceof WebSocketHandler) {
				webSocketHandler = (WebSocketHandler) handler;
				break;
			}
		}

		List<Socket> socketList;
		if (webSocketHandler != null) {
			socketList = webSocketHandler.getProtocolSocketMapping().get(
					protocol);
		} else {
			socketList = null;
		}
		// Null when there is no WebSocketHandler; the send methods treat null as nothing to send.
		return socketList;
	}

	/**
	 * Send message to each socket listening to the specified protocol.
	 */
	public static void sendMessageByProtocol(String message, String protocol) {
		List<Socket> socketList = WebSocketUtil
				.getSocketsForProtocol(protocol);
		WebSocketUtil.sendMessageToSockets(message, socketList);
	}

	/**
	 * Send binary message to each socket listening to the specified protocol.
	 */
	public static void sendMessageByProtocol(byte[] message, String protocol) {
		List<Socket> socketList = WebSocketUtil
				.getSocketsForProtocol(protocol);
		WebSocketUtil.sendMessageToSockets(message, socketList);
	}

	/**
	 * Send message to each socket within a list.
	 */
	public static void sendMessageToSockets(String message,
			List<Socket> socketList) {
		// A null or empty list sends nothing; a failure on one socket is logged and the remaining
		// sockets still get the message.
		if (socketList != null && socketList.size() > 0) {
			for (Socket socket : socketList) {
				try {
					WebSocketMessage.sendMessage(message, socket);
				} catch (Exception e) {
					Log.e("PawServer", e.getMessage(), e);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Send binary message to each socket within a list.
	 */
	public static void sendMessageToSockets(byte[] message,
			List<Socket> socketList) {
		// Same rules as the text variant: nothing is sent for null or empty lists, and each socket
		// failure is logged on its own.
		if (socketList != null && socketList.size() > 0) {
			for (Socket socket : socketList) {
				try {
					WebSocketMessage.sendMessage(message, socket);
				} catch (Exception e) {
					Log.e("PawServer", e.getMessage(), e);
				}
			}
		} else {
			return;
		}
	}

}
