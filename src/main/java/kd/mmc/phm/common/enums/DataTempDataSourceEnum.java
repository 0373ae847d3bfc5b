/*
 * Field data sources; ProcessHistoryUtil keeps only template fields whose dataresource equals the
 * DATATABLE code.
 */
package kd.mmc.phm.common.enums;

/**
 * 数据模板字段数据来源
 */
public enum DataTempDataSourceEnum {
	DATATABLE("datatable");

	private final String value;

	DataTempDataSourceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
