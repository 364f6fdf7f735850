// Stand-in for the host platform: the context of the current request (one per JVM, set by the host).
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * One context is shared by every thread here, so a setter call affects all later calls until
     * set replaces it. The platform, unlike this stub, keeps a context per request thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private String accountId = "acc1";
    private String tenantId = "t1";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private long currUserId = 1L;
    private String userName = "administrator";
    private String userOpenId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext rc) {
        current = rc;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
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

    public String getUserOpenId() {
        return userOpenId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
