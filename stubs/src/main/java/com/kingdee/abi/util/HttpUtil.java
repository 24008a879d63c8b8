/* Stand-in for the framework library's HTTP helpers. */
package com.kingdee.abi.util;

import javax.servlet.http.HttpServletRequest;

public final class HttpUtil {

    private HttpUtil() {
    }

    /** The first X-Forwarded-For address, else the remote address. */
    public static String getRemoteClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
