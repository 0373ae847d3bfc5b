package kd.mmc.phm.mservice.model.filter;

import java.io.Serializable;

import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 筛选节点：其值按比较设置作用到目标节点的数据上
 */
public interface IFilterNode {

	String getId();

	VType getVType();

	Serializable getValue();

	void setValue(Serializable value);

	CompareSetting[] getApplySettings();

	/**
	 * Contract a filter node offers: an id, a value type, a settable value, the compare settings
	 * that apply it, and a copy through clone.
	 */
	Object clone();
}
