/* Stand-in for the framework library's answer of a licence check. */
package com.kingdee.abi.common.strategy.license;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String message;

    public LicenseCheckResult(boolean hasLicense, String message) {
        this.hasLicense = hasLicense;
        this.message = message;
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public String getMessage() {
        return message;
    }
}
