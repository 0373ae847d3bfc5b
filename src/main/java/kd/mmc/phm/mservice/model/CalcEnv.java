/*
 * Runs one business model's calculation graph. Each run gets a fresh running id, and nodes based
 * on AbstractCalculator compute at most once per id. calc walks each root's params depth first and
 * reports progress to the environment's status listener. cacheLatestResult narrows the latest
 * results of filterable nodes by the filter values, recomputes the roots under a temporary id,
 * then restores the previous id. Both methods are synchronized, so runs of one environment never
 * overlap.
 */
package kd.mmc.phm.mservice.model;

import java.util.HashMap;
import java.util.UUID;

import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.IFilterable;
import kd.mmc.phm.mservice.model.calculator.impl.AbstractCalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;

/**
 * 计算环境：持有一个业务模型的根节点，每次运行以新的运行 id 计算各节点一次
 */
public class CalcEnv {

	private IEnvProvider provider;

	private HashMap<String, ICalculator> roots;

	/**
	 * Marked volatile so that nodes reading it outside the synchronized methods see the id of the
	 * current run.
	 */
	private volatile String runningId;

	public CalcEnv(IEnvProvider provider, HashMap<String, ICalculator> roots) {
		this.provider = provider;
		this.roots = roots;
	}

	public IEnvProvider getProvider() {
		return provider;
	}

	public String getRunningId() {
		return runningId;
	}

	public void runTask(String name, Runnable runnable) {
		provider.createRunner().runTask(name, runnable);
	}

	/**
	 * 以新的运行 id 深度优先计算每个根节点，每个根节点算完回调一次；失败时通知环境监听后抛出
	 */
	public synchronized void calc(IRootNodeFinishCallback callback) {
		runningId = UUID.randomUUID().toString();
		IEnvStatusAware aware = provider.createEnvAware();
		aware.onStart(this);
		try {
			int count = 0;
			for (ICalculator root : roots.values()) {
				compute(root);
				callback.finish(root);
				// Progress is the integer percent of roots done: for 3 roots it goes 33, 66, 100.
				// Multiplying before dividing makes the last step exactly 100.
				aware.updateProgress(++count * 100 / roots.size());
			}
		} catch (Throwable e) {
			aware.onFail(this);
			// The error is rethrown after onFail, so onFinish is skipped for a failed run.
			throw e;
		}
		aware.onFinish(this);
	}

	/**
	 * 以筛选节点的值过滤其指向节点的最新结果后，另起一次运行计算各根节点并逐个回调
	 */
	public synchronized void cacheLatestResult(IRootNodeFinishCallback callback, IFilterNode[] filters) {
		// If no run has happened yet, an id is made here so that the nodes' latest results can be
		// computed.
		if (runningId == null) {
			runningId = UUID.randomUUID().toString();
		}
		HashMap<String, ICalculator> nodes = new HashMap<>();
		for (ICalculator root : roots.values()) {
			collect(root, nodes);
		}
		HashMap<ICalculator, DBRows> filtered = new HashMap<>();
		for (IFilterNode filter : filters == null ? new IFilterNode[0] : filters) {
			// 未给值的筛选不生效
			if (filter.getValue() == null) {
				continue;
			}
			for (CompareSetting setting : filter.getApplySettings()) {
				ICalculator node = nodes.get(setting.getTargetNodeId());
				if (node instanceof IFilterable) {
					DBRows rows = filtered.get(node);
					// A node hit by several filters is filtered again from its already filtered
					// rows, so the filters combine. The first filter starts from the node's latest
					// result for the current run.
					AbstractCalculator.VALUES.set(rows == null ? (DBRows) node.getLatestResult(this) : rows);
					((IFilterable) node).applyFilter(filter, setting);
					filtered.put(node, AbstractCalculator.VALUES.get());
				}
			}
		}
		// The thread-local is cleared so the rows do not stay on this thread.
		AbstractCalculator.VALUES.remove();

		String latestId = runningId;
		if (!filtered.isEmpty()) {
			// The new id makes every node without a set result compute again, so nodes that depend
			// on the filtered ones see the narrowed rows. The filtered nodes keep their rows under
			// that id through setLatestResult.
			runningId = UUID.randomUUID().toString();
			filtered.forEach((node, rows) -> ((AbstractCalculator) node).setLatestResult(this, rows));
		}
		try {
			for (ICalculator root : roots.values()) {
				compute(root);
				callback.finish(root);
			}
		} finally {
			// Once the earlier id is back, the filtered results no longer match it, so nodes read
			// later compute afresh.
			runningId = latestId;
		}
	}

	private void compute(ICalculator node) {
		if (node.getParams() != null) {
			for (ICalculator param : node.getParams()) {
				compute(param);
			}
		}
		node.getLatestResult(this);
	}

	private void collect(ICalculator node, HashMap<String, ICalculator> nodes) {
		// putIfAbsent keeps the first node met for an id, so a node shared by several roots is
		// listed once.
		nodes.putIfAbsent(node.getId(), node);
		if (node.getParams() != null) {
			for (ICalculator param : node.getParams()) {
				collect(param, nodes);
			}
		}
	}

	public interface IRootNodeFinishCallback {
		void finish(ICalculator root);
	}
}
