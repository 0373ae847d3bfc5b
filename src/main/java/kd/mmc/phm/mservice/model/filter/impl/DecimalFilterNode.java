/*
 * Numeric filter: a BigDecimal is kept as is, and anything else is parsed from its trimmed text.
 * For example, " 6 " gives 6, and non-numeric text throws NumberFormatException.
 */
package kd.mmc.phm.mservice.model.filter.impl;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 数值筛选
 */
public class DecimalFilterNode extends AbstractFilterNode {

	public DecimalFilterNode(String id) {
		super(id, VType.DECIMAL);
	}

	@Override
	protected Serializable convert(Serializable value) {
		return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
	}
}
