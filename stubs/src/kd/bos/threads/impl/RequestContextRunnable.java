// Stands in for the host platform: runs a task under a given request context.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
	private final Runnable task;
	private final RequestContext rc;

	public RequestContextRunnable(Runnable task, RequestContext rc) {
		this.task = task;
		this.rc = rc;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(rc);
		task.run();
	}
}
