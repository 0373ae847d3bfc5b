/*
 * Node run states; countUpatingNodes counts the nodes whose node_status holds the AUTO code.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程节点运行状态
 */
public enum RunningState {
	PREPARE("prepare"), AUTO("auto");

	private final String value;

	RunningState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
