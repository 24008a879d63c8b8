/* Stand-in for the framework library's system property reader. */
package com.kingdee.abi.util;

public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static boolean getBoolean(String name) {
        return Boolean.getBoolean(name);
    }
}
