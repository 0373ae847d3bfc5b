/*
 * Mutable holder of one comparison. op, col and targetNodeId are fixed at construction, while vt
 * and value are filled in later through setters and stay null until then. RowSelect reads vt to
 * decide whether value is a literal or a column name, and the join nodes read value as the linked
 * table's column.
 */
package kd.mmc.phm.mservice.model.filter;

import kd.mmc.phm.mservice.model.enums.CompareOperator;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 比较设置：列 col 与值 value（或连接时、vt 为 TABLEFIELD 时另一列的列名）按 op 比较；targetNodeId 为筛选作用的节点
 */
public class CompareSetting {

	private CompareOperator op;

	private String col;

	private String targetNodeId;

	private VType vt;

	private String value;

	public CompareSetting(CompareOperator op, String col, String targetNodeId) {
		this.op = op;
		this.col = col;
		this.targetNodeId = targetNodeId;
	}

	public CompareOperator getOp() {
		return op;
	}

	public String getCol() {
		return col;
	}

	public String getTargetNodeId() {
		return targetNodeId;
	}

	public void setVt(VType vt) {
		this.vt = vt;
	}

	public VType getVt() {
		return vt;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
