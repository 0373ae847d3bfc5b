/*
 * Column types of template fields, each paired with its SQL type name as text.
 */
package kd.mmc.phm.common.enums;

/**
 * 数据模板字段类型
 */
public enum FieldType {
	BIGINT("bigint"), DECIMAL("decimal"), NVARCHAR("nvarchar"), DATETIME("datetime");

	private final String value;

	FieldType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
