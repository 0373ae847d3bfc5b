// Stands in for the host platform: registers queues and starts their consumer on the in-process broker.
package kd.bos.mq.support;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;

public class QueueManager {
	public static void add(String region, QueueDef queueDef, boolean initConsumer) {
		ConsumerDef def = queueDef.getConsumers().get(0);
		try {
			MessageConsumer consumer = (MessageConsumer) Class.forName(def.getClassName()).getDeclaredConstructor().newInstance();
			new RabbitConsumer(region, region + "." + queueDef.getName(), def.isAutoAck(), def.getConcurrency(), consumer,
					queueDef.getMaxQueueLength(), ChannelFactory.getChannel(region)).start();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.mqException, "Can't init consumer by class " + def.getClassName());
		}
	}
}
