/* Stand-in for the framework library's initialize service, found through ServiceLoader. */
package com.kingdee.abi.common.extension.api;

public abstract class AbstractInitializeService {

    public abstract void initialize();

    public abstract int initializationOrder();
}
