/*
 * Lists the states of a business-model calculation, each with the lowercase text it is stored and
 * compared as; fromValue maps that text back to a state.
 */
package kd.mmc.phm.mservice.model.enums;

/**
 * 业务模型计算状态
 */
public enum BizModelCalcStatus {
	CALCULATING("calculating"), FINISHED("finished"), CRUSHED("crushed"), STARTED("started"), UNREGIST("unregist");

	private final String value;

	BizModelCalcStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 未知值或 null 为 UNREGIST
	 */
	public static BizModelCalcStatus fromValue(String value) {
		// Matching is exact and case-sensitive, so "Finished" also falls back to UNREGIST.
		for (BizModelCalcStatus status : values()) {
			if (status.value.equals(value)) {
				return status;
			}
		}
		return UNREGIST;
	}
}
