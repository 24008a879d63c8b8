/* Stand-in for the framework library's log facade: logs through the registered logger. */
package com.kingdee.abi.util;

public final class LogUtil {

    private static volatile ILogger impl;

    private LogUtil() {
    }

    public static void setImpl(ILogger logger) {
        impl = logger;
    }

    public static void info(String message) {
        if (impl != null) {
            impl.info(message);
        }
    }

    public static void warn(String message) {
        if (impl != null) {
            impl.warn(message);
        }
    }

    public static void error(String message, Throwable e) {
        if (impl != null) {
            impl.error(message, e);
        }
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(Throwable e) {
        error(e.getMessage(), e);
    }
}
