/*
 * Signals that an anonymous user was refused, with a fixed English message and the
 * DENY_ANONYMOUS_ACCESS code from ErrorCode.
 */
package kd.bos.web.abi.exception;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

/**
 * 拒绝匿名用户访问异常
 */
public class DenyAnonymousAccessException extends AbstractIntegratedException {

	private static final long serialVersionUID = 3317889849046473896L;

	public DenyAnonymousAccessException() {
        super("Refuse anonymous user access.", ErrorCode.DENY_ANONYMOUS_ACCESS);
	}

}
