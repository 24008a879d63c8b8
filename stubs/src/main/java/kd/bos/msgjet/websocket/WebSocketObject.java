/* Stand-in for the platform's websocket connection description. */
package kd.bos.msgjet.websocket;

public class WebSocketObject {

    private final String identifyType;
    private final String sessionId;

    public WebSocketObject(String identifyType, String sessionId) {
        this.identifyType = identifyType;
        this.sessionId = sessionId;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public String getSessionId() {
        return sessionId;
    }
}
