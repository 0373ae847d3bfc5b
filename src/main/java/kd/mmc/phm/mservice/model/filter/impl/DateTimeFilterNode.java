/*
 * Filters to the second: values pass through toDate with a seconds pattern, which drops
 * milliseconds.
 */
package kd.mmc.phm.mservice.model.filter.impl;

import java.io.Serializable;

import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 日期时间筛选（精确到秒）
 */
public class DateTimeFilterNode extends AbstractFilterNode {

	public DateTimeFilterNode(String id) {
		super(id, VType.DATETIME);
	}

	@Override
	protected Serializable convert(Serializable value) {
		return toDate(value, "yyyy-MM-dd HH:mm:ss");
	}
}
