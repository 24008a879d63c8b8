/* Stand-in for the framework library's success answer: {"data": ...}. */
package com.kingdee.abi.response;

public class ResponseSuccessWrap {

    private final Object data;

    public ResponseSuccessWrap(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
