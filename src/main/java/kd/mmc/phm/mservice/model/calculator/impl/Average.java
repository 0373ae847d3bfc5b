/*
 * Adds the non-null values of a group as BigDecimal and divides the sum by their count.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 平均值，忽略空值；全为空时为 null
 */
public class Average extends AbstractGroupRowsResolver {

	public Average(String id) {
		super(id);
	}

	@Override
	public Serializable resolve(Serializable[] groupDatas) {
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		for (Serializable data : groupDatas) {
			if (data != null) {
				sum = sum.add(decimal(data));
				count++;
			}
		}
		// The quotient is rounded to 16 significant digits: for 1, 2 and 2, the sum 5 over a count
		// of 3 gives 1.666666666666667.
		return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
	}
}
