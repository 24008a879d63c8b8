/* Stand-in for the framework library's logger interface, implemented by the registered logger. */
package com.kingdee.abi.util;

public interface ILogger {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable e);
}
