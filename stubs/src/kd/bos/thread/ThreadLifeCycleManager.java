// Stands in for the host platform: threads need no life-cycle hooks here, the task is returned as it is.
package kd.bos.thread;

public class ThreadLifeCycleManager {
	public static Runnable wrapRunnable(Runnable task) {
		return task;
	}
}
