/* Stand-in for the framework library's strategy registry: keeps registered strategies by type. */
package com.kingdee.abi.common.strategy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CustomStrategyRegistrar {

    private static final List<Object> STRATEGIES = new CopyOnWriteArrayList<>();

    private CustomStrategyRegistrar() {
    }

    public static void register(Object strategy) {
        STRATEGIES.add(0, strategy);
    }

    public static <T> T getStrategy(Class<T> type) {
        for (Object strategy : STRATEGIES) {
            if (type.isInstance(strategy)) {
                return type.cast(strategy);
            }
        }
        return null;
    }
}
