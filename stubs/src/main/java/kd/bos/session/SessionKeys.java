/* Stand-in for the platform's session keys: the name of the session cookie. */
package kd.bos.session;

public final class SessionKeys {

    private SessionKeys() {
    }

    public static String getGlobalCookieSessionkey(String tenantId, String accountId) {
        return getGlobalCookieSessionkey(tenantId) + "-" + accountId;
    }

    public static String getGlobalCookieSessionkey(String tenantId) {
        return "sid-" + tenantId;
    }
}
