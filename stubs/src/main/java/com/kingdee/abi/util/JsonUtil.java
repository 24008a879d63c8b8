/* Stand-in for the framework library's JSON helper, on Gson; nulls are written out. */
package com.kingdee.abi.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonUtil {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private JsonUtil() {
    }

    public static <T> T decodeFromString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String encodeToString(Object value) {
        return GSON.toJson(value);
    }
}
