/* Stand-in for the framework library's quiet close. */
package com.kingdee.abi.util;

import java.io.Closeable;
import java.io.IOException;

public final class CloseUtil {

    private CloseUtil() {
    }

    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                }
            }
        }
    }
}
