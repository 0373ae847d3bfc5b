// Stands in for the host platform's message broker: named queues in this process, each delivering to its one consumer on a worker thread.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Broker {
	private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
	private static final Map<String, List<Object>> WAITING = new ConcurrentHashMap<>();
	/** Workers belong to the broker (made at boot), not to the publisher's thread group, which a runner may stop. */
	private static final ThreadGroup GROUP = Thread.currentThread().getThreadGroup();
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(GROUP, r, "mq-worker");
		t.setDaemon(true);
		return t;
	});

	/** Hands the message to the queue's consumer, or keeps it until one registers. */
	public static synchronized void publish(String queue, Object body) {
		MessageConsumer consumer = CONSUMERS.get(queue);
		if (consumer == null) {
			WAITING.computeIfAbsent(queue, q -> new ArrayList<>()).add(body);
		} else {
			deliver(consumer, body);
		}
	}

	public static synchronized void register(String queue, MessageConsumer consumer) {
		CONSUMERS.put(queue, consumer);
		List<Object> waiting = WAITING.remove(queue);
		if (waiting != null) {
			waiting.forEach(body -> deliver(consumer, body));
		}
	}

	public static synchronized void remove(String queue) {
		CONSUMERS.remove(queue);
		WAITING.remove(queue);
	}

	private static void deliver(MessageConsumer consumer, Object body) {
		WORKERS.execute(() -> consumer.onMessage(body, UUID.randomUUID().toString(), false, id -> {
		}));
	}
}
