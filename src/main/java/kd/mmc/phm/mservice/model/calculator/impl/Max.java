/*
 * Returns the largest non-null value of a group using the base class compare. Equal values keep
 * the first one seen, and an empty or all-null group gives null.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;

/**
 * 最大值，忽略空值
 */
public class Max extends AbstractGroupRowsResolver {

	public Max(String id) {
		super(id);
	}

	@Override
	public Serializable resolve(Serializable[] groupDatas) {
		Serializable ret = null;
		for (Serializable data : groupDatas) {
			if (data != null && (ret == null || compare(data, ret) > 0)) {
				ret = data;
			}
		}
		return ret;
	}
}
