/*
 * A name-to-value map behind one evaluation: adding a name again replaces its value, and an
 * unknown name reads as null.
 */
package kd.mmc.phm.mservice.model.fomula;

import java.util.HashMap;

/**
 * 表达式执行上下文：预定义参数（表达式中以 @name 引用；列名经 colLabels、values 取当前行的值）
 */
public class ExprContext {

	private final HashMap<String, Object> params = new HashMap<>();

	public void addPreDefinedParam(String name, Object value) {
		params.put(name, value);
	}

	public Object getPreDefinedParam(String name) {
		return params.get(name);
	}
}
