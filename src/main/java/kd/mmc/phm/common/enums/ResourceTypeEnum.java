/*
 * Resource kinds stored as text; in the diff entity, DATATABLE rows record changed table fields
 * rather than node resources.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程资源类型（DATATABLE 标记数据表字段变更记录）
 */
public enum ResourceTypeEnum {
	DATETEMP("datetemp"), DATATABLE("datatable");

	private final String value;

	ResourceTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
