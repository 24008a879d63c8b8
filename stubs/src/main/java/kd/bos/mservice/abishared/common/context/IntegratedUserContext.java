/* Stand-in for the platform integration's user context: the user of the thread's RequestContext. */
package kd.bos.mservice.abishared.common.context;

import com.kingdee.abi.common.context.UserContext;

import kd.bos.context.RequestContext;

public class IntegratedUserContext implements UserContext {

    @Override
    public String getUserId() {
        return RequestContext.get().getUserId();
    }
}
