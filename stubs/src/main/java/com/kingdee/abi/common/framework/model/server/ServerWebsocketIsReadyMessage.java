/* Stand-in for the framework library's message that tells the browser the websocket is ready. */
package com.kingdee.abi.common.framework.model.server;

public class ServerWebsocketIsReadyMessage extends AbstractServerMessage {

    @Override
    public String toJson() {
        return "{\"type\":\"websocketIsReady\"}";
    }

    /** A zipped JSON array holding the one ready message. */
    public static String createEncodeMessage() {
        return zip("[" + new ServerWebsocketIsReadyMessage().toJson() + "]");
    }
}
