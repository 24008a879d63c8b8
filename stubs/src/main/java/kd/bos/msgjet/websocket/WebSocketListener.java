/* Stand-in for the platform's websocket listener interface. */
package kd.bos.msgjet.websocket;

public interface WebSocketListener {

    void onConnect(WebSocketObject webSocketObject);

    void onMessage(WebSocketObject webSocketObject, String message);

    void onClose(WebSocketObject webSocketObject);
}
