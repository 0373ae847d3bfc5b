package kd.mmc.phm.mservice.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mmc.phm.mservice.framework.mq.event.MQEvent;
import kd.mmc.phm.mservice.framework.mq.event.SubCalcFinishEvent;

/**
 * Queues of one environment: its control queue, calc events out and their responses back.
 */
public interface IMQProvider {

    void registCtrlQueue(String ctxId, Class<? extends MessageConsumer> clazz);

    void destroyCtrlQueue(String ctxId);

    void publishCalcEvent(String nodeId, MQEvent event);

    void publishCtrlEvent(MQEvent event);

    void wait4Response(String nodeId);

    void response(SubCalcFinishEvent event);

    void waitFor(String nodeId, MQEvent... events);

    boolean isExist(String queueDefName);
}
