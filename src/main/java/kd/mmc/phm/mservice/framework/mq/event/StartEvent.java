package kd.mmc.phm.mservice.framework.mq.event;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Starts an environment's calculation. Params: model, userId, and optionally change_map and
 * filterParams.
 */
public class StartEvent extends MQEvent {

    public StartEvent(DynamicObject model, String userId) {
        getParams().put("model", model);
        getParams().put("userId", userId);
    }
}
