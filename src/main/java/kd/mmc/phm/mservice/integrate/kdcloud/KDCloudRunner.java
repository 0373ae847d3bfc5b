/*
 * Runs one business model's calculation on its own threads and publishes the results, either as
 * JSON in the environment's cache or as a snapshot row per user. start and reCalc both go through
 * calcImpl, which builds the root calculators and filter templates from the model and then starts
 * a controller thread that drives CalcEnv.calc. A CalculationCallback sets the status to FINISHED
 * once every root has reported, and may then save the user's snapshot. cacheLatestResult and
 * saveLatestSnapshot reuse the roots and CalcEnv from the last calcImpl, and they stop early when
 * no roots were built. Every task thread is started by runTask inside the current thread group, so
 * shutdown can stop them together.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.StringUtils;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.framework.mq.event.RefreshEvent;
import kd.mmc.phm.mservice.framework.mq.event.StartEvent;
import kd.mmc.phm.mservice.framework.runner.ICalcRunner;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.DBAccess;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.BizModelCalcStatus;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;
import kd.mmc.phm.mservice.model.status.StatusSummary;
import kd.mmc.phm.mservice.utils.Utils;

/**
 * Holds the state of one calculation run: roots, filters, CalcEnv and thread group are replaced by
 * each calcImpl and read by the caching, snapshot and callback code.
 */
public class KDCloudRunner implements ICalcRunner {
	/**
	 * Static counter that only numbers controller thread names; it is shared by all runner
	 * instances.
	 */
	private static int T_COUNT = 0;

	/**
	 * Volatile, so the CALCULATING check in calcImpl and the FINISHED write from a worker thread
	 * are seen across threads.
	 */
	private volatile StatusSummary status;
	/**
	 * Stays -1 until the first root reports finish; it is then updated on every root finish, not
	 * only the last one.
	 */
	private long latestFinishTime = -1;

	/**
	 * Set by shutdown and cleared again by start; while true, runTask refuses to start threads.
	 */
	private volatile boolean isShutdown = false;

	private CalcEnv calcEnv;
	private IEnvProvider env;

	/**
	 * Root calculators keyed by node id; the keys become the result names in the cached JSON.
	 */
	private HashMap<String, ICalculator> roots;
	/**
	 * Filter templates keyed by the name under which a request passes its filter value; they are
	 * cloned per request and never changed in place.
	 */
	private HashMap<String, IFilterNode> filters;
	/**
	 * Null until the first calculation and again after shutdown; before that, runTask threads join
	 * the caller's group, as Thread does with a null group.
	 */
	private ThreadGroup tg;

	public KDCloudRunner(IEnvProvider env) {
		this.env = env;
	}

	/**
	 * The params may carry "userId", an optional "change_map" and "filterParams"; with no
	 * change_map, changeMap stays null and is passed on as null.
	 */
	@Override
	public void start(StartEvent evt) {
		synchronized (this) {
			isShutdown = false;
			// 获取bizmodel
			DynamicObject model = (DynamicObject) evt.getParams().get("model");
			Map<String, Serializable> params = evt.getParams();
			Object userObj = params.get("userId");
			String userId = userObj == null ? null : userObj.toString();
			Serializable change_map = params.get("change_map");
			Map<String, Serializable> changeMap = null;
			if (Objects.nonNull(change_map)) {
				changeMap = (HashMap<String, Serializable>) change_map;
			}
			HashMap<String, Serializable> filters = (HashMap<String, Serializable>) params.get("filterParams");
			calcImpl(model, userId, filters, changeMap);
		}
	}

	/**
	 * Overwrites roots and filters together; if buildNodes throws, filters keeps the value from
	 * the previous run.
	 */
	private void initEnv(DynamicObject model, Map<String, Serializable> changeMap) {
		String type = model.getDataEntityType().getName();
		this.roots = KDCloudModelBuilder.buildNodes(model, type, changeMap);
		this.filters = KDCloudModelBuilder.buildFilters(model, type);
	}

	/**
	 * Reloads the model by this environment's id and recalculates without a user, filter params or
	 * change map, so no snapshot is saved when it finishes.
	 */
	@Override
	public void reCalc(RefreshEvent evt) {
		// 获取bizmodel
		DynamicObject model = ORM.create().queryOne("phm_bizmodel",
				new QFilter[] { new QFilter("id", "=", this.env.getEnvId()) });
		calcImpl(model, null, null, null);
	}

	/**
	 * Order per call: guard, status CALCULATING, build env, clear the old snapshot, new CalcEnv
	 * and thread group, start the controller; every later step relies on roots from initEnv.
	 */
	private synchronized void calcImpl(DynamicObject model, String userId, HashMap<String, Serializable> params,
			Map<String, Serializable> changeMap) {
		// A second calculation is ignored while one is running. Status is set to CALCULATING
		// before initEnv, so a concurrent call sees it straight away; check and set run under the
		// runner's lock, so a start and a reCalc on other threads never calculate at once.
		if (this.status != null && this.status.getStatus() == BizModelCalcStatus.CALCULATING) {
			return;
		}

		StatusSummary status = new StatusSummary();
		status.setStatus(BizModelCalcStatus.CALCULATING);
		this.refreshStatus(status);

		// An init failure returns before the snapshot delete, the new CalcEnv and the controller,
		// so none of them happens for a broken model.
		try {
			this.initEnv(model, changeMap);
		} catch (Throwable e) {
			e.printStackTrace();
			// The registration (and an old log) goes first, so the CRUSHED log of this failure stays.
			deleteResEntryRegistInfo();
			this.env.createEnvAware().initFail(this.env.getEnvId(), e);
			return;
		}

		// With no userId, as in reCalc, the snapshot of the user in the current request context is
		// removed.
		if (StringUtils.isEmpty(userId)) {
			this.deleteLastSnapshot(RequestContext.get().getUserId());
		} else {
			this.deleteLastSnapshot(userId);
		}

		// The CalcEnv is created after initEnv, so it gets the roots just built; callbacks and
		// handlers read it through this field.
		this.calcEnv = new CalcEnv(env, roots);
		// The group is made before the controller thread, so the controller and the tasks started
		// later (log, cache and snapshot) are all in it and shutdown stops them. Each calculation
		// replaces the group from the previous one.
		tg = new ThreadGroup(String.format("env(%s) - mmc", env.getEnvId()));
		// The controller gets CalculationCrushHandler, so an uncaught error in calc is passed to
		// the env-aware onFail hook.
		runTask(String.format("calc - controller - %s", T_COUNT++), new Runnable() {
			@Override
			public void run() {
				calcEnv.calc(new CalculationCallback(userId, params));
			}
		}, new CalculationCrushHandler(calcEnv));
	}

	/**
	 * Not synchronized; the volatile write alone makes the new status visible, and the worker
	 * thread calls this from CalculationCallback.
	 */
	@Override
	public void refreshStatus(StatusSummary status) {
		this.status = status;
	}

	/**
	 * The lock makes this wait while start or calcImpl holds the runner.
	 */
	@Override
	public StatusSummary getStatus() {
		synchronized (this) {
			return this.status;
		}
	}

	/**
	 * Results are written to the cache under key, and the status under the key from
	 * createSnapshotStatusKey, which callers can poll.
	 */
	@Override
	public void cacheLatestResult(final String key, HashMap<String, Serializable> filters) {
		// With no roots the placeholder text becomes the data and the status is CRUSHED at once,
		// without starting a thread.
		if (this.roots == null || this.roots.isEmpty()) {
			this.env.createCacheProvider().putData(key, "empty root nodes.");
			this.env.createCacheProvider().putData(KDCloudMetaConsts.createSnapshotStatusKey(key),
					BizModelCalcStatus.CRUSHED.getValue());
			return;
		}

		// The filters are copied here on the calling thread, so the task works on its own filled
		// copies.
		final IFilterNode[] currentFilters = this.buildFilterNodes(filters);

		// An error in this task is recorded under the snapshot-failed and status keys by
		// SnapshotCalculationCrushHandler.
		this.runTask(String.format("mmc-phm-data-cache-%s", key), new Runnable() {
			@Override
			public void run() {
				calcEnv.cacheLatestResult(new LatestResultCacheCallback(key), currentFilters);
			}
		}, new SnapshotCalculationCrushHandler(key));
	}

	/**
	 * Replaces the user's stored snapshot: the old row is deleted first, then a new one is
	 * inserted when the results resolve.
	 */
	@Override
	public void saveLatestSnapshot(String userId, HashMap<String, Serializable> filters) {
		if (this.roots == null || this.roots.isEmpty()) {
			return;
		}

		this.deleteLastSnapshot(userId);

		final IFilterNode[] currentFilters = this.buildFilterNodes(filters);

		// Uses the caller's uncaught handler instead of a snapshot-specific one.
		this.runTask(String.format("mmc-phm-data-snapshot-%s", userId), new Runnable() {
			@Override
			public void run() {
				calcEnv.cacheLatestResult(new SnapshotSaveCallback(userId, currentFilters), currentFilters);
			}
		});
	}

	/**
	 * Removes every snapshot row for this environment and user; with a null env nothing is
	 * deleted.
	 */
	@Override
	public void deleteLastSnapshot(String userId) {
		if (env == null) {
			return;
		}

		ORM orm = ORM.create();
		QFilter[] filters = new QFilter[] { new QFilter("resourceid", "=", env.getEnvId()),
				new QFilter("userid", "=", userId) };
		orm.delete("bizmodelsnapshot", filters);
	}

	@Override
	public long getLatestFinishTime() {
		return this.latestFinishTime;
	}

	/**
	 * Throws CALC_STOPPED after shutdown and before the next start. Each task gets a new thread
	 * with a thread-pool request context, wrapped for the platform's thread life-cycle handling.
	 */
	private synchronized void runTask(String name, Runnable runnable, Thread.UncaughtExceptionHandler handler) {
		if (this.isShutdown) {
			throw new KDBizException(SysConsts.Errors.CALC_STOPPED);
		}

		RequestContext rc = RequestContextCreator.createForThreadPool();
		runnable = new RequestContextRunnable(runnable, rc);
		runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
		// Joining tg is what lets shutdown stop every thread of the current run.
		Thread t = new Thread(this.tg, runnable, name);
		if (handler != null) {
			t.setUncaughtExceptionHandler(handler);
		}
		t.start();
	}

	/**
	 * Thread.getUncaughtExceptionHandler returns the thread's group when no handler was set, so
	 * the task gets the caller's handler or the caller's group.
	 */
	@Override
	public synchronized void runTask(String name, Runnable runnable) {
		this.runTask(name, runnable, Thread.currentThread().getUncaughtExceptionHandler());
	}

	/**
	 * Marks the runner stopped after removing this environment's registration and calculation
	 * logs; a later start clears the flag again.
	 */
	@Override
	public synchronized void shutdown() {
		this.deleteResEntryRegistInfo();

		this.isShutdown = true;
		if (this.tg != null) {
			try {	// stop方法已废弃，可能抛出异常，这里忽略即可
				// ThreadGroup.stop is deprecated; any Throwable it throws is ignored, and tg is
				// cleared anyway.
				this.tg.stop();
			} catch (Throwable e) {
			}
		}
		this.tg = null;
	}

	/**
	 * Returns null when no templates exist or no values were given; otherwise one clone per
	 * template, in the map's iteration order.
	 */
	private IFilterNode[] buildFilterNodes(HashMap<String, Serializable> filters) {
		IFilterNode[] currentFilters = (this.filters == null) ? null : new IFilterNode[this.filters.size()];
		int idx = 0;
		if (filters == null) {
			currentFilters = null;
		} else {
			if (currentFilters == null) {
				return currentFilters;
			}
			Iterator<Map.Entry<String, IFilterNode>> it = this.filters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, IFilterNode> entry = it.next();
				String key = entry.getKey();
				IFilterNode filterNode = entry.getValue();
				// Each template is cloned so one request's values never reach another request or
				// the templates. A key missing from filters sets a null value.
				currentFilters[idx] = (IFilterNode) filterNode.clone();
				// A null clone leaves a null slot in the array.
				if (currentFilters[idx] != null) {
					currentFilters[idx].setValue(filters.get(key));
				}
				idx++;
			}
		}
		return currentFilters;
	}

	/**
	 * Loads this server's registration by local IP, drops entries for this environment and saves
	 * it, then deletes the calculation logs whose calcid is "<instid>.<envId>".
	 */
	private void deleteResEntryRegistInfo() {
		DynamicObject serverInfo = BusinessDataServiceHelper.loadSingle("phm_calc_resregist",
				"instid, calc_res_regist_entry.resmodelid, calc_res_regist_entry.resmodelname, calc_res_regist_entry.createtime",
				new QFilter[] { new QFilter("instip", "=", Utils.getIP()) });
		String resId = this.env.getEnvId();

		DynamicObjectCollection entrys = serverInfo.getDynamicObjectCollection("calc_res_regist_entry");
		// Matching entries are collected first and removed afterwards, so the collection is not
		// changed while it is being iterated.
		ArrayList<DynamicObject> removes = new ArrayList<DynamicObject>();
		Iterator<DynamicObject> it = entrys.iterator();
		for (DynamicObject last; it.hasNext();) {
			last = it.next();
			if (resId.equals(last.getString("resmodelid"))) {
				removes.add(last);
			}
		}

		for (DynamicObject last : removes) {
			entrys.remove(last);
		}

		SaveServiceHelper.save(new DynamicObject[] { serverInfo });

		String calcId = serverInfo.getString("instid") + "." + resId;
		DeleteServiceHelper.delete("phm_bizmodel_calclog", new QFilter[] { new QFilter("calcid", "=", calcId) });
	}

	/**
	 * Tracks which roots are still running; finish runs on calculation threads.
	 */
	private class CalculationCallback implements CalcEnv.IRootNodeFinishCallback {
		/**
		 * Holds the ids of all roots; ids that repeat collapse into one entry.
		 */
		private HashSet<String> tags = new HashSet<String>();
		private String userId;
		private HashMap<String, Serializable> params;

		public CalculationCallback(String userId, HashMap<String, Serializable> params) {
			for (ICalculator cal : roots.values()) {
				tags.add(cal.getId());
			}

			this.userId = userId;
			this.params = params;
		}

		@Override
		public void finish(ICalculator root) {
			latestFinishTime = System.currentTimeMillis();

			tags.remove(root.getId());
			// Example: roots A and B; finish(A) leaves {B}, finish(B) leaves {}, and only then is
			// FINISHED set.
			if (tags.isEmpty()) {
				StatusSummary status = new StatusSummary();
				status.setStatus(BizModelCalcStatus.FINISHED);
				refreshStatus(status);

				// Only a start with a user saves a snapshot, using that call's filter params.
				if (!StringUtils.isEmpty(userId)) {
					saveLatestSnapshot(userId, params);
				}
			}
		}
	}

	/**
	 * Collects the latest result of each root into one map and writes it as JSON once every root
	 * has been seen.
	 */
	private class LatestResultCacheCallback implements CalcEnv.IRootNodeFinishCallback {
		/**
		 * Maps calculator id to the roots key; an entry is removed as soon as its result is read,
		 * so each root is stored once.
		 */
		private HashMap<String, String> tags = new HashMap<String, String>();
		/**
		 * Custom serializers let DBRows and Matrix results be written by fastjson.
		 */
		protected SerializeConfig config = new SerializeConfig();

		protected String key;
		protected HashMap<String, Serializable> latestResult = new HashMap<String, Serializable>();

		public LatestResultCacheCallback(String key) {
			for (String nodeId : roots.keySet()) {
				tags.put(roots.get(nodeId).getId(), nodeId);
			}

			this.key = key;

			config.put(DBRows.class, DBRows.createJSONSerializer());
			config.put(Matrix.class, Matrix.createJSONSerializer());
		}

		@Override
		public void finish(ICalculator root) {
			this.recursiveFetchResults(root);
			// The map is written when the last tag goes; a finish that comes after that writes it
			// again.
			if (this.tags.isEmpty()) {
				this.resolve();
			}
		}

		/**
		 * Walks into params but records only nodes that are themselves roots still waiting.
		 */
		private void recursiveFetchResults(ICalculator root) {
			if (!this.tags.containsKey(root.getId())) {
				return;
			}

			Serializable result = root.getLatestResult(calcEnv);

			// Infinite doubles, of either sign, become the text "Divide By Zero" and NaN becomes
			// "NaN". Example: 1.0/0 gives Infinity, which is stored as "Divide By Zero".
			if (result instanceof Double) {
				Double d = (Double) result;
				if (Double.isInfinite(d.doubleValue())) {
					result = "Divide By Zero";
				} else if (Double.isNaN(d.doubleValue())) {
					result = "NaN";
				}
			}

			this.latestResult.put(this.tags.get(root.getId()), result);

			this.tags.remove(root.getId());

			ICalculator[] params = root.getParams();
			if (params != null) {
				for (ICalculator param : params) {
					recursiveFetchResults(param);
				}
			}
		}

		/**
		 * Stores the JSON under the key, then FINISHED under its status key; subclasses replace
		 * both writes.
		 */
		protected void resolve() {
			KDCloudRunner.this.env.createCacheProvider().putData(this.key,
					JSON.toJSONString(this.latestResult, this.config));
			KDCloudRunner.this.env.createCacheProvider().putData(KDCloudMetaConsts.createSnapshotStatusKey(this.key),
					BizModelCalcStatus.FINISHED.getValue());
		}
	}

	/**
	 * Saves the results as a bizmodelsnapshot row for the user instead of writing them to the
	 * cache.
	 */
	private class SnapshotSaveCallback extends KDCloudRunner.LatestResultCacheCallback {

		private IFilterNode[] currentFilters;

		@Override
		protected void resolve() {
			// getModelContent must run before the leafs loop because the tree walk fills leafs.
			ORM orm = ORM.create();
			DynamicObject snapshot = orm.newDynamicObject("bizmodelsnapshot");
			DynamicObjectCollection entrys = snapshot.getDynamicObjectCollection("dataentry");

			String[] filter = this.getFilterContent();
			snapshot.set("filtercontent", filter[0]);
			snapshot.set("filtercontent_tag", filter[1]);

			String[] model = this.getModelContent();
			snapshot.set("modelcontent", model[0]);
			snapshot.set("modelcontent_tag", model[1]);

			snapshot.set("resourceid", env.getEnvId());
			snapshot.set("version", "");
			snapshot.set("savetime", Long.valueOf(System.currentTimeMillis()));
			// The user id comes from the thread's request context, not from the key passed to the
			// constructor.
			snapshot.set("userid", RequestContext.get().getUserId());
			snapshot.set("snapshot", "snapshot content.");
			snapshot.set("snapshot_tag", JSON.toJSONString(this.latestResult, this.config));

			for (DBAccess leaf : this.leafs) {
				DynamicObject entry = orm.newDynamicObject(entrys.getDynamicObjectType());
				entry.set("nodeid", leaf.getId());
				entry.set("sql", leaf.getSQL());
				// Each leaf's latest result is cast to DBRows; the sorted column labels go to
				// datas and the full rows to datas_tag.
				DBRows rows = (DBRows) leaf.getLatestResult(calcEnv);
				entry.set("datas", JSON.toJSONString(rows.getSortedColLabels()));
				entry.set("datas_tag", JSON.toJSONString(rows, this.config));
				entrys.add(entry);
			}

			orm.insert(snapshot);
		}

		private ArrayList<DBAccess> leafs = new ArrayList<DBAccess>();

		public SnapshotSaveCallback(String userId, IFilterNode[] currentFilters) {
			// The user id is passed to the parent as its key; it is only used there as the cache
			// key.
			super(userId);
			this.currentFilters = currentFilters;
		}

		/**
		 * Returns a short summary and the JSON of the filters, whose short keys are cn=class, id,
		 * v=value, vt, and cs=compare settings (tc, op, tn, v).
		 */
		private String[] getFilterContent() {
			if (this.currentFilters == null || this.currentFilters.length == 0) {
				return new String[] { "empty filters.", null };
			}

			HashMap<String, Object> filter;
			HashMap<String, Object> avatar;
			ArrayList<HashMap<String, Object>> avatars;
			ArrayList<HashMap<String, Object>> filters = new ArrayList<HashMap<String, Object>>();
			for (IFilterNode fn : this.currentFilters) {
				filter = new HashMap<String, Object>();
				filters.add(filter);

				filter.put("cn", fn.getClass().getName());
				filter.put("id", fn.getId());
				filter.put("v", fn.getValue());
				filter.put("vt", fn.getVType());

				CompareSetting[] settings = fn.getApplySettings();
				if (settings != null && settings.length != 0) {
					avatars = new ArrayList<HashMap<String, Object>>();
					for (CompareSetting cs : settings) {
						avatar = new HashMap<String, Object>();
						avatar.put("tc", cs.getCol());
						avatar.put("op", cs.getOp());
						avatar.put("tn", cs.getTargetNodeId());
						avatar.put("v", cs.getValue());
						avatars.add(avatar);
					}
					filter.put("cs", avatars);
				}
			}
			return new String[] { "filter count: " + filters.size(), JSON.toJSONString(filters) };
		}

		/**
		 * Returns the root count and a JSON tree per root; fills leafs as a side effect.
		 */
		private String[] getModelContent() {
			if (roots.isEmpty()) {
				return new String[] { "empty nodes.", "empty nodes" };
			}

			HashMap<String, Object> avatar;
			ArrayList<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
			for (ICalculator root : roots.values()) {
				avatar = new HashMap<String, Object>();
				recursiveVisitNodes(root, avatar);
				nodes.add(avatar);
			}

			return new String[] { "root count: " + nodes.size(), JSON.toJSONString(nodes) };
		}

		private void recursiveVisitNodes(ICalculator root, HashMap<String, Object> avatar) {
			// A DBAccess reached by several paths is added once per path, so it gets one snapshot
			// entry per path.
			if (root instanceof DBAccess) {
				this.leafs.add((DBAccess) root);
			}
			avatar.put("cn", root.getClass().getName());
			avatar.put("id", root.getId());
			avatar.put("vt", root.getVType());

			// Child nodes are nested under "ps" only when there are any.
			ICalculator[] params = root.getParams();
			if (params != null && params.length > 0) {
				ArrayList<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
				for (ICalculator param : params) {
					HashMap<String, Object> childAvatar = new HashMap<String, Object>();
					this.recursiveVisitNodes(param, childAvatar);
					nodes.add(childAvatar);
				}
				avatar.put("ps", nodes);
			}
		}
	}

	/**
	 * Its env field is the CalcEnv, which hides the runner's own env inside this class.
	 */
	private class CalculationCrushHandler implements Thread.UncaughtExceptionHandler {
		private CalcEnv env;

		public CalculationCrushHandler(CalcEnv env) {
			this.env = env;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Any uncaught error in the controller thread ends here, and CalcEnv's provider is
			// told of the failure.
			this.env.getProvider().createEnvAware().onFail(this.env);
		}
	}

	/**
	 * Records a failed cache task under its key so pollers see the error and the CRUSHED status.
	 */
	private class SnapshotCalculationCrushHandler implements Thread.UncaughtExceptionHandler {
		private String key;

		public SnapshotCalculationCrushHandler(String key) {
			this.key = key;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			StringWriter message = new StringWriter();
			// Saves the full stack trace under the failed key; if that fails, a fixed message is
			// saved instead.
			try {
				PrintWriter writer = new PrintWriter(message);
				e.printStackTrace(writer);
				writer.close();
				
				env.createCacheProvider().putData(KDCloudMetaConsts.createSnapshotFailedKey(key), message.toString());
			} catch (Throwable ew) {
				env.createCacheProvider().putData(KDCloudMetaConsts.createSnapshotFailedKey(key),
						"failed to save exception message.");
			}

			// Runs in both cases, so the status key always ends as CRUSHED.
			env.createCacheProvider().putData(KDCloudMetaConsts.createSnapshotStatusKey(key),
					BizModelCalcStatus.CRUSHED.getValue());
		}
	}
}
