// Stands in for the host platform: thread pools on plain executors of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContextCreator;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {
	private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemons("once"));

	/** Up to maxSize threads, idle ones end after a minute; more tasks wait in the queue. */
	public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), daemons(name));
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	public static void executeOnce(String taskName, Runnable task, String appId) {
		ONCE.execute(task);
	}

	public static void executeOnceIncludeRequestContext(String taskName, Runnable task, String appId) {
		ONCE.execute(new RequestContextRunnable(task, RequestContextCreator.createForThreadPool()));
	}

	private static ThreadFactory daemons(String name) {
		AtomicInteger n = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
