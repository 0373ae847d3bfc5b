/*
 * Node of a calculation graph: its params are the child nodes it reads, and getLatestResult gives
 * its result for the environment's current run.
 */
package kd.mmc.phm.mservice.model.calculator;

import java.io.Serializable;

import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 计算节点：参数为子节点，结果按计算环境的每次运行计算一次
 */
public interface ICalculator {

	String getId();

	Serializable getLatestResult(CalcEnv env);

	VType getVType();

	ICalculator[] getParams();

	void setParams(ICalculator... params);
}
