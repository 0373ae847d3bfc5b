/*
 * Text filter: any non-empty value is stored as its toString, so the number 6 becomes "6".
 */
package kd.mmc.phm.mservice.model.filter.impl;

import java.io.Serializable;

import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 文本筛选
 */
public class TextFilterNode extends AbstractFilterNode {

	public TextFilterNode(String id) {
		super(id, VType.STRING);
	}

	@Override
	protected Serializable convert(Serializable value) {
		return value.toString();
	}
}
