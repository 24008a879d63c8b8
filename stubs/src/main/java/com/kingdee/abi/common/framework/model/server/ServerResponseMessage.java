/*
 * Stand-in for the framework library's answer to a browser request message
 * {"requestId", "serviceType", "methodName", "params": [..]}: dispatches it and holds the server's JSON.
 */
package com.kingdee.abi.common.framework.model.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.framework.web.dependency.WebRequestDispatcher;
import com.kingdee.abi.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerResponseMessage extends AbstractServerMessage {

    private final String requestId;
    private final String data;

    private ServerResponseMessage(String requestId, String data) {
        this.requestId = requestId;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public static ServerResponseMessage dispatch(UserContext userContext, String requestMessage) {
        Map<String, Object> request = JsonUtil.decodeFromString(requestMessage, Map.class);
        List<Object> params = (List<Object>) request.getOrDefault("params", new ArrayList<>());
        byte[] answer = (byte[]) WebRequestDispatcher.syncDispatcher(userContext, (String) request.get("serviceType"),
                (String) request.get("methodName"), params.toArray());
        return new ServerResponseMessage((String) request.get("requestId"), new String(answer, StandardCharsets.UTF_8));
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "response");
        json.addProperty("requestId", requestId);
        json.add("data", JsonParser.parseString(data));
        return json.toString();
    }
}
