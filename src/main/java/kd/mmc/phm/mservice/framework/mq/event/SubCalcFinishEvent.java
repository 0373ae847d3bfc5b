package kd.mmc.phm.mservice.framework.mq.event;

/**
 * Reply to a calc event, sent on the dispatching environment's control queue.
 */
public class SubCalcFinishEvent extends MQEvent {

    public SubCalcFinishEvent(MQEvent calcEvent) {
        super(calcEvent);
    }
}
