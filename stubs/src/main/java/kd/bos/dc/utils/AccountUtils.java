/* Stand-in for the platform's account helpers. */
package kd.bos.dc.utils;

import kd.bos.tenant.TenantInfo;

public final class AccountUtils {

    private AccountUtils() {
    }

    public static TenantInfo getTenantByid(String tenantId) {
        return new TenantInfo(tenantId);
    }
}
