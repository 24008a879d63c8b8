/* Stand-in for the framework library's start-up: runs each initialize service once, in order. */
package com.kingdee.abi.common.init;

import com.kingdee.abi.common.extension.api.AbstractInitializeService;

import java.util.Comparator;
import java.util.ServiceLoader;

public final class InitializeHelper {

    private static boolean initialized;

    private InitializeHelper() {
    }

    public static synchronized void initializeOnStart() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServiceLoader.load(AbstractInitializeService.class).stream().map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparingInt(AbstractInitializeService::initializationOrder))
                .forEach(AbstractInitializeService::initialize);
    }
}
