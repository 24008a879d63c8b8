/*
 * Raises an integrated exception with the SERVICE_NOT_FOUND code, 3099001, carrying the caller's
 * message about an unavailable service.
 */
package kd.bos.web.abi.exception;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

/**
 * 未找到可用服务的异常
 */
public class ServiceNotFoundException extends AbstractIntegratedException {

	private static final long serialVersionUID = 3317889849046473847L;

	public ServiceNotFoundException(String errorMessage) {
		super(errorMessage, ErrorCode.SERVICE_NOT_FOUND);
	}
}
