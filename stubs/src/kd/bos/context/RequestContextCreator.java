// Stands in for the host platform: makes the context a pooled thread runs with.
package kd.bos.context;

public class RequestContextCreator {
	public static RequestContext createForThreadPool() {
		return new RequestContext(RequestContext.get().getUserId());
	}
}
