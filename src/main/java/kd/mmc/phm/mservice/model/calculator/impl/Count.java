/*
 * Count is a group resolver that returns the number of values in the group, so an empty group
 * gives 0; the optional column names are only stored in the inherited cols field.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;

public class Count extends AbstractGroupRowsResolver{


	public Count(String id) {
		super(id);
	}
	
	public Count(String id, String... cols) {
		super(id);
		this.cols = cols;
	}

	public Serializable resolve(Serializable[] groupDatas) {
		return groupDatas.length;
	}


}
