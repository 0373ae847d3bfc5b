/*
 * Serializable holder for one node's data update: the node id, the process history id and the list
 * of main data changes. None of these fields has a default, so each one stays null until it is
 * set.
 */
package kd.mmc.phm.mservice.framework.mq.event;

import java.io.Serializable;
import java.util.List;

import kd.mmc.phm.common.domian.process.MainDataUpateParam;

/**
 * Update of one process node's data-table resources; the node gets nodeStatus back afterwards.
 */
public class ProcessDataUpdateEvent implements Serializable {

    /**
     * The ids are boxed Long, so an unset id is null rather than zero.
     */
    private Long nodeId;
    private String nodeStatus;
    private Long processHistoryId;
    private List<MainDataUpateParam> upateParams;

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public Long getProcessHistoryId() {
        return processHistoryId;
    }

    public void setProcessHistoryId(Long processHistoryId) {
        this.processHistoryId = processHistoryId;
    }

    public List<MainDataUpateParam> getUpateParams() {
        return upateParams;
    }

    public void setUpateParams(List<MainDataUpateParam> upateParams) {
        this.upateParams = upateParams;
    }
}
