/* Stand-in for the framework library's user session, which holds the server messages for polling. */
package com.kingdee.abi.common.session;

import com.kingdee.abi.common.framework.model.server.AbstractServerMessage;

import java.util.List;

public interface IUserSession {

    void putMessage(AbstractServerMessage message);

    /** Waits up to waitMillis for a first message, then takes every queued one. */
    List<AbstractServerMessage> pollMessages(long waitMillis);
}
