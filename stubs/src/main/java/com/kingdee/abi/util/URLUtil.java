/* Stand-in for the framework library's URL helpers: appends URL-encoded query parameters, skipping null values. */
package com.kingdee.abi.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class URLUtil {

    private URLUtil() {
    }

    public static String appendParamToUrl(String url, String name, String value) {
        if (value == null) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String appendMultipleParamsToUrl(String url, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            url = appendParamToUrl(url, param.getKey(), param.getValue());
        }
        return url;
    }
}
