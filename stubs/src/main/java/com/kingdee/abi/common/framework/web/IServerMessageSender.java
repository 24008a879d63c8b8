/* Stand-in for the framework library's sender of server messages to a browser. */
package com.kingdee.abi.common.framework.web;

import com.kingdee.abi.common.framework.model.server.AbstractServerMessage;

import java.util.Collection;

public interface IServerMessageSender {

    void sendMessage(AbstractServerMessage message);

    void sendMessage(Collection<? extends AbstractServerMessage> messages);

    void close();
}
