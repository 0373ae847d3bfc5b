/*
 * Lets a node take an extra column, named by id and computed from an expression.
 */
package kd.mmc.phm.mservice.model.calculator;

/**
 * 可追加计算列（表达式）的节点
 */
public interface IDynamicColumnAware {

	void addCalcColumn(String colId, String expression);
}
