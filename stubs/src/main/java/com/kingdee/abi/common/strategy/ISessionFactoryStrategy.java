/* Stand-in for the framework library's strategy that gives the current user session. */
package com.kingdee.abi.common.strategy;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.session.IUserSession;

public interface ISessionFactoryStrategy {

    IUserSession getUserSession(UserContext userContext);
}
