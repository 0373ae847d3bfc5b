/*
 * Holds a fixed value, set at construction, as the node result, typed STRING for text or DECIMAL
 * for numbers. Since calc and validateParams do nothing, the node takes no inputs and its result
 * never changes.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.math.BigDecimal;

import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 常量节点
 */
public class Const extends AbstractCalculator {

	public Const(String id, String value) {
		super(id);
		this.vt = VType.STRING;
		this.result = value;
	}

	public Const(String id, BigDecimal value) {
		super(id);
		this.vt = VType.DECIMAL;
		this.result = value;
	}

	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
	}

	@Override
	protected void validateParams(ICalculator... params) {
	}
}
