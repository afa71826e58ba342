// Stand-in for the platform API, written from this project's callers: the request context of the current thread, set by the start.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /** The languages a context may carry. */
    public enum Lang {
        zh_CN, en_US
    }

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long orgId;
    private long currUserId;
    private String userName;
    private String accountId;
    private String traceId = UUID.randomUUID().toString();
    private String client;
    private String loginIP;
    private Lang lang = Lang.zh_CN;

    /** The context of this thread (inherited by the threads it starts); a new one when none is set. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes the context the current thread's (a worker thread takes its caller's copy). */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.orgId = orgId;
        rc.currUserId = currUserId;
        rc.userName = userName;
        rc.accountId = accountId;
        rc.traceId = traceId;
        rc.client = client;
        rc.loginIP = loginIP;
        rc.lang = lang;
        return rc;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public Lang getLang() {
        return lang;
    }
}
