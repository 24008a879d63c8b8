/* Stand-in for the framework library's answer writer: an answer as UTF-8 JSON bytes. */
package com.kingdee.abi.response;

import com.kingdee.abi.util.JsonUtil;

import java.nio.charset.StandardCharsets;

public final class ResponseUtil {

    private ResponseUtil() {
    }

    public static byte[] output(Object answer) {
        return JsonUtil.encodeToString(answer).getBytes(StandardCharsets.UTF_8);
    }
}
