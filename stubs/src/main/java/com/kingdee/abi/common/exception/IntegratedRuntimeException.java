/* Stand-in for the framework library's unchecked integration exception. */
package com.kingdee.abi.common.exception;

public class IntegratedRuntimeException extends RuntimeException {

    public IntegratedRuntimeException(String message) {
        super(message);
    }
}
