/*
 * Whether a data template is single or multi, each with its stored lowercase code.
 */
package kd.mmc.phm.common.enums;

/**
 * 数据模板分类
 */
public enum DataTempClassifyEnum {
	SINGLE("single"), MULTI("multi");

	private final String value;

	DataTempClassifyEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
