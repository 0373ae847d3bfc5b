/*
 * Controls calculation environments held in this instance's CalcManager registry, keyed by model
 * id. startCalc clears any earlier environment, registers a new one, records the model against
 * this host's IP, opens its control queue and starts the runner. Status and snapshot queries look
 * the environment up by the same id. Snapshot creation is started through the runner, and its
 * progress is read from the environment cache under a status key. stopCalc removes the
 * registration before it shuts down the runner and destroys the queue.
 */
package kd.mmc.phm.common.util;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.framework.cache.ICacheProvider;
import kd.mmc.phm.mservice.framework.mq.consumer.ControlConsumer;
import kd.mmc.phm.mservice.framework.mq.event.StartEvent;
import kd.mmc.phm.mservice.framework.runner.CalcManager;
import kd.mmc.phm.mservice.integrate.IntegrateFactory;
import kd.mmc.phm.mservice.integrate.kdcloud.KDCloudMetaConsts;
import kd.mmc.phm.mservice.model.enums.BizModelCalcStatus;
import kd.mmc.phm.mservice.utils.Utils;

/**
 * 计算引擎客户端：本实例中按模型 id 启动、查询、快照与停止计算环境
 */
public class PHMServiceUtils {

	/** 启动模型计算：环境 id 为模型主键 */
	public static void startCalc(DynamicObject model) {
		String id = model.getPkValue().toString();
		// 先停掉该模型上一次的环境，连同它的注册与计算日志
		stopCalc(id, null);
		// The environment is registered before it starts, so that queryLatestStatus and stopCalc
		// can find it by id while it runs.
		IEnvProvider env = IntegrateFactory.createEnv(id);
		CalcManager.regist(id, env);
		registRes(id, model.getString("name"));
		// The control queue is named by the model id and consumed by ControlConsumer.
		env.createMQProvider().registCtrlQueue(id, ControlConsumer.class);
		// Needs a request context on this thread, because the user id is read from it.
		env.createRunner().start(new StartEvent(model, RequestContext.get().getUserId()));
	}

	/** 最近一次计算的状态；计算日志为 CRUSHED 时即为 CRUSHED */
	public static HashMap<String, Serializable> queryLatestStatus(String id) {
		HashMap<String, Serializable> result = new HashMap<>(1);
		IEnvProvider env = CalcManager.get(id);
		// With no registered environment the status stays UNREGIST, even if an older log row
		// exists.
		BizModelCalcStatus status = BizModelCalcStatus.UNREGIST;
		if (env != null) {
			DynamicObject calcLog = QueryServiceHelper.queryOne(KDCloudMetaConsts.Metas.PHM_CALC_LOG,
					KDCloudMetaConsts.BizModelCalcLogMetas.CALCSTATUS, new QFilter[] { new QFilter(
							KDCloudMetaConsts.BizModelCalcLogMetas.CALCID, "=", SysConsts.createCtrlMQId(SysConsts.NODE_ID, id)) });
			// A CRUSHED log overrides the runner status; the log is matched by this node's id plus
			// the model id, so logs written by other nodes are not considered.
			boolean crushed = calcLog != null && BizModelCalcStatus.CRUSHED.getValue()
					.equals(calcLog.getString(KDCloudMetaConsts.BizModelCalcLogMetas.CALCSTATUS));
			status = crushed ? BizModelCalcStatus.CRUSHED : env.createRunner().getStatus().getStatus();
		}
		result.put("status", status.getValue());
		return result;
	}

	/** 开始生成结果快照，返回快照 key */
	public static String start2CreateSnapshot(String id, HashMap<String, Serializable> filters) {
		// The environment must be registered under id before this is called.
		IEnvProvider env = CalcManager.get(id);
		// A random key keeps concurrent snapshots of the same model apart.
		String key = UUID.randomUUID().toString();
		// The status is set to CALCULATING before the runner is asked, so a poll made right after
		// the call already finds a status.
		env.createCacheProvider().putData(KDCloudMetaConsts.createSnapshotStatusKey(key), BizModelCalcStatus.CALCULATING.getValue());
		env.createRunner().cacheLatestResult(key, filters);
		return key;
	}

	public static Map<String, Serializable> querySnapshotStatus(String id, String key) {
		ICacheProvider cache = CalcManager.get(id).createCacheProvider();
		Map<String, Serializable> result = new HashMap<>(2);
		// Either entry may be null when nothing is cached under its key; the failure message has
		// its own key.
		result.put(KDCloudMetaConsts.RuntimeDataMetas.SNAPSHOTCREATEPROGRESS, cache.getData(KDCloudMetaConsts.createSnapshotStatusKey(key)));
		result.put(KDCloudMetaConsts.RuntimeDataMetas.SNAPSHOTCREATEFAILEDMSG, cache.getData(KDCloudMetaConsts.createSnapshotFailedKey(key)));
		return result;
	}

	/** 快照结果（JSON 对象为 Map、数组为 List）；快照未生成完成时为 null。缓存按模型 id 存放，环境停止后仍可读取 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, Serializable> queryResRuntimeDatas(String id, String key) {
		IEnvProvider env = CalcManager.get(id);
		// Without a registered environment, a new one is built only to reach the cache for this
		// id.
		ICacheProvider cache = (env == null ? IntegrateFactory.createEnv(id) : env).createCacheProvider();
		// Only FINISHED allows reading; CALCULATING or a missing status returns null.
		if (!BizModelCalcStatus.FINISHED.getValue().equals(cache.getData(KDCloudMetaConsts.createSnapshotStatusKey(key)))) {
			return null;
		}
		return (Map) JSON.parseObject(cache.getData(key));
	}

	/** 停止计算并注销环境；环境不存在时不做处理 */
	public static void stopCalc(String id, String userId) {
		// The environment is removed first, so a second stop for the same id finds nothing and
		// returns.
		IEnvProvider env = CalcManager.remove(id);
		if (env == null) {
			return;
		}
		env.createRunner().shutdown();
		env.createMQProvider().destroyCtrlQueue(id);
	}

	/** 登记本实例（按 IP）上运行的模型，KDCloudRunner 停止时据此注销 */
	private static void registRes(String id, String name) {
		DynamicObject regist = BusinessDataServiceHelper.loadSingle(KDCloudMetaConsts.Metas.RES_REGIST_META,
				"instid, instip, calc_res_regist_entry.resmodelid, calc_res_regist_entry.resmodelname, calc_res_regist_entry.createtime",
				new QFilter[] { new QFilter(KDCloudMetaConsts.ResRegistMetas.INSTIP, "=", Utils.getIP()) });
		// The first model started on this host creates the registration row with the node id and
		// the IP.
		if (regist == null) {
			regist = ORM.create().newDynamicObject(KDCloudMetaConsts.Metas.RES_REGIST_META);
			regist.set(KDCloudMetaConsts.ResRegistMetas.INSTID, SysConsts.NODE_ID);
			regist.set(KDCloudMetaConsts.ResRegistMetas.INSTIP, Utils.getIP());
		}
		// Each start appends a new entry, and nothing here removes entries, so restarting a model
		// adds a further entry.
		DynamicObjectCollection entrys = regist.getDynamicObjectCollection(KDCloudMetaConsts.ResRegistMetas.ENTRYS);
		DynamicObject entry = ORM.create().newDynamicObject(entrys.getDynamicObjectType());
		entry.set(KDCloudMetaConsts.ResRegistMetas.Entry_MODELID, id);
		entry.set(KDCloudMetaConsts.ResRegistMetas.Entry_MODELNAME, name);
		entry.set(KDCloudMetaConsts.ResRegistMetas.Entry_CREATETIME, new Date());
		entrys.add(entry);
		SaveServiceHelper.save(new DynamicObject[] { regist });
	}
}
