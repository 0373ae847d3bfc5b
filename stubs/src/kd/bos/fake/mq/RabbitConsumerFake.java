// Stands in for the host platform: the consumer of a lightweight deploy, attached to the in-process broker when made.
package kd.bos.fake.mq;

import kd.bos.mq.Broker;
import kd.bos.mq.MessageConsumer;

public class RabbitConsumerFake {
	public RabbitConsumerFake(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer consumer,
			int maxQueueLength) {
		Broker.register(queueName, consumer);
	}
}
