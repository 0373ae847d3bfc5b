/*
 * Base for aggregate functions over one group's values, with helpers that turn values into
 * BigDecimal and compare them.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 分组聚合函数基类
 */
public abstract class AbstractGroupRowsResolver implements IGroupRowsResolver {

	protected String[] cols;

	public AbstractGroupRowsResolver(String id) {
	}

	protected static BigDecimal decimal(Serializable value) {
		// Other values go through toString, so an Integer 5 becomes 5 and a Double 0.1 becomes
		// 0.1, exactly as printed.
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	/**
	 * 数值按大小比较，其余按自身的 compareTo
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compare(Serializable v1, Serializable v2) {
		if (v1 instanceof Number && v2 instanceof Number) {
			return decimal(v1).compareTo(decimal(v2));
		}
		return ((Comparable) v1).compareTo(v2);
	}
}
