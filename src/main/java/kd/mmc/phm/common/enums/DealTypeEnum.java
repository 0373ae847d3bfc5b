/*
 * Ways a resource is handled; getName returns the stored code, not the constant's name.
 */
package kd.mmc.phm.common.enums;

/**
 * 资源处理方式
 */
public enum DealTypeEnum {
	AUTO("auto"), CYCLE("cycle"), WAIT("wait"), MANUAL("manual");

	private final String value;

	DealTypeEnum(String value) {
		this.value = value;
	}

	public String getName() {
		return value;
	}
}
