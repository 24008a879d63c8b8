/* Stand-in for the framework library's request dispatcher: hands requests on to the registered impl. */
package com.kingdee.abi.common.framework.web.dependency;

import com.kingdee.abi.common.context.UserContext;

public abstract class WebRequestDispatcher {

    private static volatile WebRequestDispatcher impl;

    public static void setImpl(WebRequestDispatcher dispatcher) {
        impl = dispatcher;
    }

    public static Object syncDispatcher(UserContext userContext, String serviceType, String methodName, Object[] params) {
        return impl.dispatch(userContext, serviceType, methodName, params);
    }

    public abstract Object dispatch(UserContext userContext, String serviceType, String methodName, Object... params);
}
