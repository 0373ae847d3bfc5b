// Stands in for the host platform: the request context of the current thread (the user), set by the launcher.
package kd.bos.context;

public class RequestContext {
	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
	private static volatile RequestContext process;

	private final String userId;

	public RequestContext(String userId) {
		this.userId = userId;
	}

	/** The context of this thread, else the one the launcher set for the process. */
	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		return rc != null ? rc : process;
	}

	/** Sets the context of the process and of this thread. */
	public static void set(RequestContext rc) {
		process = rc;
		CURRENT.set(rc);
	}

	public static void copyAndSet(RequestContext rc) {
		CURRENT.set(new RequestContext(rc.userId));
	}

	public String getUserId() {
		return userId;
	}
}
