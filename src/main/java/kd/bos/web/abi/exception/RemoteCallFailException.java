/*
 * Reports a failed remote call with the REMOTE_CALL_FAIL code, built either from message text or
 * by wrapping the causing Throwable.
 */
package kd.bos.web.abi.exception;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

/**
 * 远程调用失败异常
 */
public class RemoteCallFailException extends AbstractIntegratedException {

	private static final long serialVersionUID = 3317889849046473846L;

	public RemoteCallFailException(String errorMessage) {
		super(errorMessage, ErrorCode.REMOTE_CALL_FAIL);
	}

	public RemoteCallFailException(Throwable e) {
		super(e, ErrorCode.REMOTE_CALL_FAIL);
	}
}
