/* Stand-in for the framework library's error answer: {"errorCode": n, "errorMessage": "..."}. */
package com.kingdee.abi.response;

public class ResponseErrorWrap {

    private final int errorCode;
    private final String errorMessage;

    public ResponseErrorWrap(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
