/* Stand-in for the framework library's licence refusal. */
package com.kingdee.abi.common.exception;

public class LicenseException extends AbstractException {

    public static final int LICENSE_ERROR = 1001;

    public LicenseException(String message) {
        super(message, LICENSE_ERROR);
    }
}
