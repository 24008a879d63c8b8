/*
 * Forwards every dispatched web request to ABIDispatchServiceHelper under the fixed service name
 * ServerRequestDispatcher, passing the method name, then the service type and arguments; userContext
 * is not passed on.
 */
package kd.bos.web.abi.impl;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.framework.web.dependency.WebRequestDispatcher;

import kd.data.abi.servicehelper.ABIDispatchServiceHelper;

/**
 * 分发主要用于requestDispatcher
 */
public class WebDispatcherImpl extends WebRequestDispatcher {

    @Override
    public Object dispatch(UserContext userContext, String serviceType, String methodName, Object... paras) {
        return ABIDispatchServiceHelper.dispatch("ServerRequestDispatcher", methodName, serviceType, paras);
    }
}
