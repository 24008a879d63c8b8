/* Stand-in for the framework library's global lock factory: keeps the registered factory. */
package com.kingdee.abi.common.lock;

public abstract class LockFactory {

    private static LockFactory impl;

    public static void setImpl(LockFactory lockFactory) {
        impl = lockFactory;
    }
}
