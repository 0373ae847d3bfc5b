package kd.mmc.phm.mservice.framework.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.phm.mservice.framework.mq.event.MutexEvent;
import kd.mmc.phm.mservice.framework.runner.CalcManager;

/**
 * Consumer of a mutex key's queue: wakes the waiter of the released key.
 */
public class MutexConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        MutexEvent event = (MutexEvent) body;
        CalcManager.get(event.getEnvId()).createMutexProvider().notify((String) event.getParams().get("key"));
        messageAcker.ack(messageId);
    }
}
