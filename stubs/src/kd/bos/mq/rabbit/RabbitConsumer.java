// Stands in for the host platform: a consumer attached to a queue (by its real name) of the in-process broker.
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import kd.bos.mq.Broker;
import kd.bos.mq.MessageConsumer;

public class RabbitConsumer {
	private final String region;
	private final String queueName;
	private final MessageConsumer consumer;
	private Channel channel;

	public RabbitConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer consumer,
			int maxQueueLength, Channel channel) {
		this.region = region;
		this.queueName = queueName;
		this.consumer = consumer;
		this.channel = channel;
	}

	public void start() {
		Broker.register(queueName, consumer);
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public String getRegion() {
		return region;
	}
}
