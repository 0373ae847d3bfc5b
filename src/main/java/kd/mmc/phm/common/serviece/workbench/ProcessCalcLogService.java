package kd.mmc.phm.common.serviece.workbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 流程计算历史
 */
public class ProcessCalcLogService {

	/** 更新手工更新状态（待处理的更新组数，0 表示已完成） */
	public static void changeProcessManualUpdateStatus(Long processHistoryId, int status) {
		DynamicObject history = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_history"), processHistoryId);
		history.set("manualupdatestatus", status);
		SaveServiceHelper.update(history);
	}
}
