/*
 * Maintains the manual update counter on a process history. The counter is first set to the number
 * of pending update groups and then decremented once for each finished group, reaching 0 when all
 * are done.
 */
package kd.mmc.phm.common.serviece.workbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;

/**
 * 流程计算历史
 */
public class ProcessCalcLogService {

	/** 更新手工更新状态（待处理的更新组数，0 表示已完成） */
	public static void changeProcessManualUpdateStatus(Long processHistoryId, int status) {
		// Nothing is loaded; the object carries only the primary key and the status it writes.
		DynamicObject history = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_history"), processHistoryId);
		history.set("manualupdatestatus", status);
		SaveServiceHelper.update(history);
	}

	/** 一个更新组完成：待处理的更新组数减一 */
	public static void reduceProcessManualUpdateStatus(Long processHistoryId) {
		// The decrement is done in SQL rather than by read-modify-write, so groups that finish at
		// the same time do not lose counts.
		DB.execute(CommonConsts.ROUTE_PHM, new SqlBuilder().append(
				"UPDATE t_phm_process_history SET fmanualupdatestatus = fmanualupdatestatus - 1 WHERE fid = ?", processHistoryId));
	}
}
