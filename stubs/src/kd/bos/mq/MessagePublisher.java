// Stands in for the host platform: publishes to one queue of the in-process broker.
package kd.bos.mq;

public class MessagePublisher {
	private final String queue;

	MessagePublisher(String queue) {
		this.queue = queue;
	}

	public void publish(Object message) {
		Broker.publish(queue, message);
	}

	public void close() {
	}
}
