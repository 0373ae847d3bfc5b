/*
 * Describes one data-table field to refresh for a process resource: the table number, the field
 * name and the template id in resourceId. DealProcessErrorDateTempLog.updateByDataTable builds one
 * of these for each data-table field of a template and passes the list to
 * ProcessResourceDataTableUpdate. resourceType and type can be set but not read back.
 */
package kd.mmc.phm.common.domian.process;

import java.io.Serializable;

/**
 * 流程资源待更新的数据表字段（对应一条 phm_process_updatediff）
 */
public class MainDataUpateParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the matching diff row; updateByDataTable never sets it, so there it stays 0.
	 */
	private long id;
	private String dataTable;
	private String resourceType;
	private String field;
	private Long resourceId;
	private String type;
	private boolean latest;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDataTable() {
		return dataTable;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getLatest() {
		return latest;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}
}
