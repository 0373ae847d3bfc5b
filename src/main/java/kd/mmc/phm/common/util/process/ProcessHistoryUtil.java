/*
 * Helpers over a process history: counting the nodes still in automatic update, reading a
 * template's data-table fields, and turning recorded table changes into per-resource diffs.
 * updateDiffField reads the table-level change records written by DataTableCompareUtils and
 * collects the data template resources of the history's nodes. It then inserts a not-yet-refreshed
 * diff for each template field whose table and field changed and that has no diff yet.
 */
package kd.mmc.phm.common.util.process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.enums.DataTempDataSourceEnum;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.util.DataTableCompareUtils;

/**
 * 流程实例（phm_process_history）工具
 */
public class ProcessHistoryUtil {

	/** 流程中处于自动更新中的节点个数 */
	public static int countUpatingNodes(long historyId) {
		QFilter filter = new QFilter("historyid", "=", historyId);
		filter.and("node_status", "=", RunningState.AUTO.getValue());
		// A result of 0 means no node of the history is in the AUTO state.
		return ORM.create().count("ProcessHistoryUtil.countUpatingNodes", "phm_process_node", filter.toArray());
	}

	/**
	 * 把记录的数据表变更字段转为流程实例的资源差异（未更新）
	 */
	public static void updateDiffField(DynamicObject processHistory) {
		long historyId = processHistory.getLong("id");
		// 已变更的 数据表.字段
		Set<String> changedFields = new HashSet<>();
		QFilter recordFilter = new QFilter("resourcetype", "=", ResourceTypeEnum.DATATABLE.getValue());
		// The filter has no history condition, so change records for every table are read.
		for (DynamicObject record : BusinessDataServiceHelper.load(DataTableCompareUtils.UPDATE_DIFF, "datatable,tablefield", recordFilter.toArray())) {
			// Keys are upper-cased TABLE.FIELD; for example, t_a and qty give T_A.QTY, so
			// differences in case do not matter.
			changedFields.add(key(record.getString("datatable.number"), record.getString("tablefield")));
		}
		Set<Long> nodeIds = new HashSet<>();
		for (DynamicObject node : QueryServiceHelper.query("phm_process_node", "id", new QFilter("historyid", "=", historyId).toArray())) {
			nodeIds.add(node.getLong("id"));
		}
		// Returns without writing when either set is empty.
		if (changedFields.isEmpty() || nodeIds.isEmpty()) {
			return;
		}
		// 已有的差异：资源id + 数据表.字段
		Set<String> existed = new HashSet<>();
		for (DynamicObject diff : BusinessDataServiceHelper.load(DataTableCompareUtils.UPDATE_DIFF, "datatable,resource,tablefield",
				new QFilter("processhistory", "=", historyId).toArray())) {
			// The key is the template id followed by TABLE.FIELD, for example 42T_A.QTY, matching
			// the keys built below.
			existed.add(diff.getLong("resource_id") + key(diff.getString("datatable.number"), diff.getString("tablefield")));
		}
		QFilter resourceFilter = new QFilter("entry_node", "in", nodeIds);
		resourceFilter.and("resource_type", "=", ResourceTypeEnum.DATETEMP.getValue());
		List<DynamicObject> diffs = new ArrayList<>();
		for (DynamicObject resource : BusinessDataServiceHelper.load("phm_process_resources", "resource_number", resourceFilter.toArray())) {
			long tempId = resource.getDynamicObject("resource_number").getLong("id");
			for (DynamicObject fieldConf : getDataTableFields(tempId)) {
				DynamicObject dataTable = fieldConf.getDynamicObject("datatable");
				String fieldKey = key(dataTable.getString("number"), fieldConf.getString("fieldnumber"));
				// existed.add returns false for a duplicate, so a template used by several nodes,
				// or a field listed twice, still gets a single diff per field.
				if (!changedFields.contains(fieldKey) || !existed.add(tempId + fieldKey)) {
					continue;
				}
				DynamicObject diff = ORM.create().newDynamicObject(DataTableCompareUtils.UPDATE_DIFF);
				diff.set("processhistory", historyId);
				diff.set("datatable", dataTable.getLong("id"));
				diff.set("resourcetype", ResourceTypeEnum.DATETEMP.getValue());
				diff.set("resource", tempId);
				diff.set("tablefield", fieldConf.getString("fieldnumber"));
				diff.set("fieldtype", fieldConf.getString("fieldtype"));
				// New resource diffs start at "0", meaning not yet refreshed.
				diff.set("latest", "0");
				diffs.add(diff);
			}
		}
		SaveServiceHelper.save(diffs.toArray(new DynamicObject[0]));
	}

	/** 数据模板字段设置中来源于数据表的字段 */
	public static List<DynamicObject> getDataTableFields(long tempId) {
		// Two steps: the template row gives its configuration id, and that configuration's field
		// entries are then read from cache.
		DynamicObject dataTemp = QueryServiceHelper.queryOne("phm_billtemp", "tempconf", new QFilter("id", "=", tempId).toArray());
		DynamicObject tempConf = BusinessDataServiceHelper.loadSingleFromCache(dataTemp.getLong("tempconf"), "phm_billtemp_set");
		// Keeps only the entries whose dataresource equals the DATATABLE code; the list is empty
		// when none match.
		return tempConf.getDynamicObjectCollection("fieldentryentity").stream()
				.filter(fieldConf -> StringUtils.equals(DataTempDataSourceEnum.DATATABLE.getValue(), fieldConf.getString("dataresource")))
				.collect(Collectors.toList());
	}

	private static String key(String tableName, String field) {
		// Upper-casing makes T_A.Qty and t_a.QTY the same key.
		return (tableName + "." + field).toUpperCase();
	}
}
