/* Stand-in for the framework library's websocket base: answers a request message through a sender. */
package com.kingdee.abi.common.framework.web.ws;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.framework.model.server.ServerResponseMessage;
import com.kingdee.abi.common.framework.web.IServerMessageSender;

public abstract class AbstractWebSocket {

    protected void onRequestMessage(UserContext userContext, String identifyType, String message) {
        IServerMessageSender sender = createServerMessageSender(identifyType);
        try {
            sender.sendMessage(ServerResponseMessage.dispatch(userContext, message));
        } finally {
            sender.close();
        }
    }

    protected abstract IServerMessageSender createServerMessageSender(String identifyType);
}
