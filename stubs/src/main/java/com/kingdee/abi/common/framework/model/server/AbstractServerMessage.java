/* Stand-in for the framework library's base of the messages the server sends to the browser. */
package com.kingdee.abi.common.framework.model.server;

import com.kingdee.abi.common.framework.model.AbstractMessage;

public abstract class AbstractServerMessage extends AbstractMessage {
}
