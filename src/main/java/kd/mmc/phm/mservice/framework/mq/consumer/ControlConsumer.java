/*
 * Dispatches each control-queue message by its type. Process auto update replies go to the event
 * manager registered under their event id. Environment events go to the environment registered
 * under their env id: a sub-calc finish wakes the waiting dispatcher, a refresh recalculates and a
 * start begins the run. Any other MQEvent is acknowledged with no action.
 */
package kd.mmc.phm.mservice.framework.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.framework.mq.event.MQEvent;
import kd.mmc.phm.mservice.framework.mq.event.ProcessAutoUpdateEvent;
import kd.mmc.phm.mservice.framework.mq.event.RefreshEvent;
import kd.mmc.phm.mservice.framework.mq.event.StartEvent;
import kd.mmc.phm.mservice.framework.mq.event.SubCalcFinishEvent;
import kd.mmc.phm.mservice.framework.runner.CalcManager;

/**
 * Consumer of the control queues of the environments and of the process auto updates.
 */
public class ControlConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        // This check comes first because ProcessAutoUpdateEvent is not an MQEvent, so the cast
        // below would fail for it.
        if (body instanceof ProcessAutoUpdateEvent) {
            ProcessAutoUpdateEvent event = (ProcessAutoUpdateEvent) body;
            CalcManager.getEventManager(event.getEventId()).response(event);
        } else {
            IEnvProvider env = CalcManager.get(((MQEvent) body).getEnvId());
            if (body instanceof SubCalcFinishEvent) {
                env.createMQProvider().response((SubCalcFinishEvent) body);
            } else if (body instanceof RefreshEvent) {
                env.createRunner().reCalc((RefreshEvent) body);
            } else if (body instanceof StartEvent) {
                env.createRunner().start((StartEvent) body);
            }
        }
        messageAcker.ack(messageId);
    }
}
