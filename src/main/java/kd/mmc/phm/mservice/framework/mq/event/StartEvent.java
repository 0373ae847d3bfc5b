/*
 * Start event that carries the model to calculate and the user id in its params map for the
 * runner's start.
 */
package kd.mmc.phm.mservice.framework.mq.event;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Starts an environment's calculation.
 */
public class StartEvent extends MQEvent {

    public StartEvent(DynamicObject model, String userId) {
        getParams().put("model", model);
        getParams().put("userId", userId);
    }
}
