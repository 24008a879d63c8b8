/* Stand-in for the framework library's checked exception base, which carries an error code. */
package com.kingdee.abi.common.exception;

public abstract class AbstractException extends Exception {

    private final int errorCode;

    protected AbstractException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    protected AbstractException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
