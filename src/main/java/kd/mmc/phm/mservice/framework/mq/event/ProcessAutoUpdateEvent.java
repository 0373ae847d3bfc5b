/*
 * Carries one node's work in a process auto update, from the dispatcher to the calc queue and,
 * once filled in, back on the control queue. The event id picks the waiting event manager, and the
 * control queue name picks where the reply goes. The current node is both the node to refresh and
 * the key the manager matches the reply by. The start node and the tail ids are written to the
 * error log when the refresh fails.
 */
package kd.mmc.phm.mservice.framework.mq.event;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.mservice.model.process.ProcessEventNode;

/**
 * Auto update of one process node; its consumer replies with the same event on the control queue.
 */
public class ProcessAutoUpdateEvent implements Serializable {

    private String eventId;
    private String controlQueueName;
    private ProcessEventNode startNode;
    private ProcessEventNode currentNode;
    private List<ProcessEventNode> previousNodes;
    private Set<String> tailNodeIds;
    /**
     * When null, the consumer refreshes every data-table field of each resource; otherwise it
     * applies only these changes.
     */
    private List<MainDataUpateParam> upateParams;
    /**
     * Set by the consumer when the node's refresh failed.
     */
    private String errorMsg;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getControlQueueName() {
        return controlQueueName;
    }

    public void setControlQueueName(String controlQueueName) {
        this.controlQueueName = controlQueueName;
    }

    public ProcessEventNode getStartNode() {
        return startNode;
    }

    public void setStartNode(ProcessEventNode startNode) {
        this.startNode = startNode;
    }

    public ProcessEventNode getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(ProcessEventNode currentNode) {
        this.currentNode = currentNode;
    }

    public void setPreviousNodes(List<ProcessEventNode> previousNodes) {
        this.previousNodes = previousNodes;
    }

    public Set<String> getTailNodeIds() {
        return tailNodeIds;
    }

    public void setTailNodeIds(Set<String> tailNodeIds) {
        this.tailNodeIds = tailNodeIds;
    }

    public List<MainDataUpateParam> getUpateParams() {
        return upateParams;
    }

    public void setUpateParams(List<MainDataUpateParam> upateParams) {
        this.upateParams = upateParams;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
