/*
 * Carries the node, process history, resource id and resource type that
 * AutoSubmitUtil.manualUpdateAutoCreateResource uses to find or create a node resource and then
 * delete its error log. It is Serializable so it can be handed between services; dealType and
 * processId have setters but no getters.
 */
package kd.mmc.phm.common.domian.process;

import java.io.Serializable;

/**
 * 手工更新时自动生成流程节点资源的参数
 */
public class AutoSubmitParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dealType;
	private Long entryNodeId;
	private Long processHistoryId;
	private Long resourceId;
	/**
	 * Compared with ResourceTypeEnum codes; the DATETEMP code makes the caller create a fill
	 * record as well.
	 */
	private String resourceType;
	private Long processId;

	public void setDealType(String dealType) {
		this.dealType = dealType;
	}

	public Long getEntryNodeId() {
		return entryNodeId;
	}

	public void setEntryNodeId(Long entryNodeId) {
		this.entryNodeId = entryNodeId;
	}

	public Long getProcessHistoryId() {
		return processHistoryId;
	}

	public void setProcessHistoryId(Long processHistoryId) {
		this.processHistoryId = processHistoryId;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}
}
