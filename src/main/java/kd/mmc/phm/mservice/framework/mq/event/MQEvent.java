package kd.mmc.phm.mservice.framework.mq.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import kd.mmc.phm.common.consts.SysConsts;

/**
 * Event of an environment's queues. Each event gets its own id and records the node that
 * dispatched it, whose control queue takes the reply.
 */
public class MQEvent implements Serializable {

    private String eventId = UUID.randomUUID().toString();
    private String runningId;
    private String calculatorId;
    private String targetQueueId;
    private String dispatchNodeId = SysConsts.NODE_ID;
    private String envId;
    private HashMap<String, Serializable> params = new HashMap<>();

    public MQEvent() {
    }

    public MQEvent(String runningId, String calculatorId) {
        this.runningId = runningId;
        this.calculatorId = calculatorId;
    }

    /**
     * Keeps the ids of the answered event, so the reply finds its waiter.
     */
    protected MQEvent(MQEvent event) {
        this(event.runningId, event.calculatorId);
        this.eventId = event.eventId;
        this.targetQueueId = event.targetQueueId;
        this.dispatchNodeId = event.dispatchNodeId;
        this.envId = event.envId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getCalculatorId() {
        return calculatorId;
    }

    public String getTargetQueueId() {
        return targetQueueId;
    }

    public void setTargetQueueId(String targetQueueId) {
        this.targetQueueId = targetQueueId;
    }

    public String getDispatchNodeId() {
        return dispatchNodeId;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public HashMap<String, Serializable> getParams() {
        return params;
    }
}
