/*
 * Task status codes; only a closed state is defined, stored as its lowercase code.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程任务状态
 */
public enum TaskStatusEnum {
	CLOSED("closed");

	private final String value;

	TaskStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
