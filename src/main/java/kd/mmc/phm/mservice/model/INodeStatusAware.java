/*
 * Listener for one node's computation: prepare comes first, then start, then finish. A failure may
 * follow either prepare or start.
 */
package kd.mmc.phm.mservice.model;

import kd.mmc.phm.mservice.model.calculator.ICalculator;

/**
 * 计算节点状态监听
 */
public interface INodeStatusAware {

	void onPrepare(ICalculator node);

	void onStart(ICalculator node);

	void onFinish(ICalculator node);

	void onFail(ICalculator node, Throwable e);
}
