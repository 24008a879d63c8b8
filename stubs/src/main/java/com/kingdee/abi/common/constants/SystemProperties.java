/* Stand-in for the framework library's system property names. */
package com.kingdee.abi.common.constants;

public final class SystemProperties {

    public static final String API_TEST_ENABLE = "abi.api.test.enable";

    private SystemProperties() {
    }
}
