/*
 * Installs the shared implementations the web actions rely on: the IERP logger, the global lock
 * factory, the session factory and response strategies, and the request dispatcher. These are
 * static registrations, so they take effect for all later callers once initialize has run.
 */
package kd.bos.web.abi.service;

import com.kingdee.abi.common.extension.api.AbstractInitializeService;
import com.kingdee.abi.common.framework.web.dependency.WebRequestDispatcher;
import com.kingdee.abi.common.lock.LockFactory;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.util.LogUtil;

import kd.bos.mservice.abishared.common.lock.CosmicLockFactory;
import kd.bos.mservice.abishared.common.log.IERPLogger;
import kd.bos.mservice.abishared.integration.COSMICResponseImpl;
import kd.bos.mservice.abishared.integration.SessionFactoryStrategyImpl;
import kd.bos.web.abi.impl.WebDispatcherImpl;

/**
 * 统一处理动作业务初始化操作
 */
public class SharedWebActionsInitializeService extends AbstractInitializeService {

	@Override
	public void initialize() {
		LogUtil.setImpl(new IERPLogger());
		this.setGlobalLockFactory();
		CustomStrategyRegistrar.register(new SessionFactoryStrategyImpl());
		CustomStrategyRegistrar.register(new COSMICResponseImpl());
		// Makes WebDispatcherImpl the dispatcher behind WebRequestDispatcher, so requests reach
		// ABIDispatchServiceHelper.
		WebRequestDispatcher.setImpl(new WebDispatcherImpl());
	}

	@Override
	public int initializationOrder() {
		// Returned to the initialization framework to order this service among the others.
		return 2;
	}

	private void setGlobalLockFactory() {
		LockFactory.setImpl(new CosmicLockFactory());
	}
}
