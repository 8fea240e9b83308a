// Stand-in for the host platform: the request context of the current user, set by a test or the
// example.
package kd.bos.context;

/**
 * The context a request runs in; a test or the example passes it to a schedule as the host would.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;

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

    public static RequestContext getOrCreate() {
        return get();
    }
}
