/*
 * Ways an eigenvalue obtains its value, each mapped to a stored text code.
 */
package kd.mmc.phm.common.bizmodel;

/**
 * 特征值取值方式
 */
public enum ValueTypeEnums {
	QUERY("query");

	private final String value;

	ValueTypeEnums(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
