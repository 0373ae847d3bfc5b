/*
 * Kinds of process errors, split into manual and automatic steps; AutoSubmitUtil deletes logs
 * carrying the AUTO_AUDIT_ERR code once it has created a resource.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程异常类型
 */
public enum ProcessErrorTypeEnum {
	MANUAL_SAVE_ERR("manual_save"), MANUAL_SUBMIT_ERR("manual_submit"), MANUAL_AUDIT_ERR("manual_audit"),
	AUTO_AUDIT_ERR("auto_audit"), AUTO_LOAD_ERR("auto_load"), AUTO_UPDATE_ERR("auto_update");

	private final String value;

	ProcessErrorTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
