/*
 * Node of a calculation tree parsed from XML: a string id and a mutable list of children that the
 * parser fills in document order.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算树节点
 */
public class CalculationTreeNode {

	private final String id;
	private final List<CalculationTreeNode> childs = new ArrayList<>();

	public CalculationTreeNode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List<CalculationTreeNode> getChilds() {
		return childs;
	}
}
