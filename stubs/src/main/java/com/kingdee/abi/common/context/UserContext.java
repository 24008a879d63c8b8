/* Stand-in for the framework library's user context: whom the current request runs for. */
package com.kingdee.abi.common.context;

public interface UserContext {

    String getUserId();
}
