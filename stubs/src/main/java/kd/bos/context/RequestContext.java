/* Stand-in for the platform's request context: bound to the thread, anonymous (userId -1) until filled. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String tenantId;
    private String accountId;
    private String userId = "-1";
    private String userName;
    private String globalSessionId;
    private String requestId;
    private String traceId;
    private String client;
    private String userType;
    private String uid;
    private String userOpenId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** A new context, bound to the current thread. */
    public static RequestContext create() {
        RequestContext context = new RequestContext();
        CURRENT.set(context);
        return context;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public Long getCurrUserId() {
        return Long.valueOf(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
