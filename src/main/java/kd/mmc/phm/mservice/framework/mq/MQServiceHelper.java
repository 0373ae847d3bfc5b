/*
 * Creates, registers, deletes and publishes to the queues of the process auto update, all in
 * region "mmc". Calc events go to one shared calc queue. Each update gets its own control queue,
 * named from its event id. That queue is registered with a consumer class before replies arrive
 * and deleted when the update closes.
 */
package kd.mmc.phm.mservice.framework.mq;

import java.io.IOException;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;
import kd.mmc.phm.mservice.framework.mq.event.ProcessAutoUpdateEvent;

/**
 * Queues of the process auto update, all in region "mmc".
 */
public class MQServiceHelper {

    public static final String PROCESS_CALC_QUEUE = "kd.mmc.phm.process.calc_queue";

    public static final String PROCESS_CONTROL_QUEUE = "kd.mmc.phm.process.control_queue";

    /**
     * E.g. queue "q" and event "e1" give "q.e1".
     */
    public static String getRealControlQueueName(String queue, String eventId) {
        // Appending the event id gives each update a control queue of its own, apart from the
        // queues of other updates.
        return queue + "." + eventId;
    }

    public static void publishCalcEvent(ProcessAutoUpdateEvent event) {
        publish(PROCESS_CALC_QUEUE, event);
    }

    /**
     * Replies on the control queue the event names.
     */
    public static void publishControlEvent(ProcessAutoUpdateEvent event) {
        publish(event.getControlQueueName(), event);
    }

    public static void registQueue(String queueName, Class<? extends MessageConsumer> clazz) {
        // A single consumer is bound to the queue, and its class is given by name only.
        ConsumerDef consumer = new ConsumerDef();
        consumer.setClassName(clazz.getName());

        QueueDef queueDef = new QueueDef();
        queueDef.setName(queueName);
        queueDef.setConsumers(Collections.singletonList(consumer));

        QueueManager.add("mmc", queueDef, true);
    }

    public static void destroyQueue(String queueName) {
        try {
            // In the RabbitMQ queueDelete call, the two false flags delete the queue even if it
            // still has consumers or messages. An IOException is rethrown as a business exception
            // that carries its message.
            ChannelFactory.getChannel("mmc").queueDelete(queueName, false, false);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("移除队列失败：%s", "MQServiceHelper_0", "mmc-phm-mservice")), e.getMessage());
        }
    }

    private static void publish(String queueName, Object event) {
        // A publisher is made for each message and closed in finally, so it is released even when
        // publish throws.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("mmc", queueName);
        try {
            publisher.publish(event);
        } finally {
            publisher.close();
        }
    }
}
