// Stand-in for the host platform: the current request's user, org, business partner, account, tenant and language, settable by a run.
package kd.bos.context;

import java.util.Locale;
import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current;

    private long currUserId = 1L;
    private String userName = "admin";
    private String userType = "1";
    private long orgId = 100000L;
    private String accountId = "1";
    private String tenantId = "tenant";
    private Locale lang = Locale.SIMPLIFIED_CHINESE;
    private String loginIP = "127.0.0.1";
    private String userAgent = "Mozilla/5.0";
    private Long bizPartnerId;
    private String traceId = UUID.randomUUID().toString();

    /** The context of the run; one is created on first use. */
    public static RequestContext get() {
        if (current == null) {
            synchronized (RequestContext.class) {
                if (current == null) {
                    current = new RequestContext();
                }
            }
        }
        return current;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Replaces the run's context (null: a fresh default one on next get()). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Locale getLang() {
        return lang;
    }

    public void setLang(Locale lang) {
        this.lang = lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    /** The business partner of a supplier-portal user's login (null for an internal user). */
    public void setBizPartnerId(Long bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public String getTraceId() {
        return traceId;
    }
}
