/*
 * IGroupRowsResolver is the contract for reducing one group's values to a single Serializable, as
 * Count does by returning the group size.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;

public interface IGroupRowsResolver {

	Serializable resolve(Serializable[] groupDatas);
	
}
