/*
 * Adds a group's non-null values as BigDecimal through the base class decimal conversion. For
 * example, null, 2 and 3 give 5, while an empty or all-null group stays null rather than 0.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 求和，忽略空值；全为空时为 null
 */
public class Sum extends AbstractGroupRowsResolver {

	public Sum(String id) {
		super(id);
	}

	@Override
	public Serializable resolve(Serializable[] groupDatas) {
		BigDecimal sum = null;
		for (Serializable data : groupDatas) {
			if (data != null) {
				sum = sum == null ? decimal(data) : sum.add(decimal(data));
			}
		}
		return sum;
	}
}
