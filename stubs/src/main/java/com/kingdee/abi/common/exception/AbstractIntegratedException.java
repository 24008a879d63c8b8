/* Stand-in for the framework library's base of the integration exceptions. */
package com.kingdee.abi.common.exception;

public abstract class AbstractIntegratedException extends AbstractException {

    protected AbstractIntegratedException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected AbstractIntegratedException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }
}
