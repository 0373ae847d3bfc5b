/*
 * Filters on calendar days: convert passes every value through toDate with a day pattern, so times
 * of day are dropped.
 */
package kd.mmc.phm.mservice.model.filter.impl;

import java.io.Serializable;

import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 日期筛选（精确到天）
 */
public class DateFilterNode extends AbstractFilterNode {

	public DateFilterNode(String id) {
		super(id, VType.DATE);
	}

	@Override
	protected Serializable convert(Serializable value) {
		return toDate(value, "yyyy-MM-dd");
	}
}
