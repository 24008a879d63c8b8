/* Stand-in for the platform integration's session factory: the session of the context's global session id. */
package kd.bos.mservice.abishared.integration;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.session.IUserSession;
import com.kingdee.abi.common.strategy.ISessionFactoryStrategy;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abishared.common.session.UserSessionImpl;

public class SessionFactoryStrategyImpl implements ISessionFactoryStrategy {

    @Override
    public IUserSession getUserSession(UserContext userContext) {
        return new UserSessionImpl(RequestContext.get().getGlobalSessionId());
    }
}
