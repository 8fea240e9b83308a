// Stand-in for the host platform: the request context of the current user, set by a test or the
// example.
package kd.bos.context;

/**
 * The context a request runs in; a test or the example passes it to a schedule as the host would.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private String accountId = "0";
    private String client = "web";
    private String loginIP = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /**
     * Stand-in only: who is signed in.
     */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public static RequestContext getOrCreate() {
        return get();
    }
}
