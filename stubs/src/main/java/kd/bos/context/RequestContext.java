// Stand-in for the host platform: the request context of the current user, org and account.
package kd.bos.context;

/**
 * The context a request runs in; a test or the example passes it to a schedule as the host would.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    public static RequestContext get() {
        return CURRENT.get();
    }
}
