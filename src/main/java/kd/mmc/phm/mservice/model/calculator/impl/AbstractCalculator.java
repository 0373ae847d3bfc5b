/*
 * Base for calculation nodes that compute once per run. getLatestResult compares the environment's
 * running id with the id stored at the last computation and returns the held result on a match.
 * Otherwise it validates the params, runs the subclass's calc and records the id. The node status
 * listener brackets each computation.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;

import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.INodeStatusAware;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 计算节点基类：每次运行（CalcEnv.getRunningId）只计算一次，结果留在 result 中
 */
public abstract class AbstractCalculator implements ICalculator {

	/**
	 * 当前线程上待过滤的数据，见 IFilterable.applyFilter
	 */
	public static final ThreadLocal<DBRows> VALUES = new ThreadLocal<>();

	protected String id;

	protected ICalculator[] params;

	protected VType vt;

	protected Serializable result;

	/** result 所属的运行 */
	private String runningId;

	public AbstractCalculator(String id) {
		this.id = id;
	}

	protected abstract void calc(CalcEnv env, ICalculator... params);

	protected abstract void validateParams(ICalculator... params);

	@Override
	public Serializable getLatestResult(CalcEnv env) {
		String current = env.getRunningId();
		if (current.equals(runningId)) {
			return result;
		}
		INodeStatusAware aware = env.getProvider().createNodeAware();
		aware.onPrepare(this);
		try {
			validateParams(params);
			aware.onStart(this);
			// calc must store its output in result, which is returned as is.
			calc(env, params);
		} catch (Throwable e) {
			aware.onFail(this, e);
			throw e;
		}
		// The id is recorded only after calc succeeds, so a failed node computes again on its next
		// call.
		runningId = current;
		aware.onFinish(this);
		return result;
	}

	/**
	 * 以别处算得的结果（如过滤后的数据）作为本节点在当前运行中的结果
	 */
	public void setLatestResult(CalcEnv env, Serializable result) {
		this.result = result;
		this.runningId = env.getRunningId();
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public VType getVType() {
		return vt;
	}

	@Override
	public ICalculator[] getParams() {
		return params;
	}

	@Override
	public void setParams(ICalculator... params) {
		this.params = params;
	}
}
