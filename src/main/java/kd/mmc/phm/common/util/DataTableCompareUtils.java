/*
 * Supports change tracking for the data tables that templates read from. getExistedValue loads the
 * current rows keyed by primary key, so callers can compare new values against them.
 * saveDifferenceInfo records changed fields as DATATABLE diff rows and marks resource diffs
 * already refreshed on those fields as stale. ProcessHistoryUtil.updateDiffField later turns the
 * DATATABLE rows into per-resource diffs.
 */
package kd.mmc.phm.common.util;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.kscript.runtime.CaseInSensitiveMap;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.enums.ResourceTypeEnum;

/**
 * 数据表数据变更比对
 */
public class DataTableCompareUtils {

	public static final String UPDATE_DIFF = "phm_process_updatediff";

	/** 数据表是否被数据模板的字段设置引用 */
	public static boolean validateRef(String tableName) {
		return QueryServiceHelper.exists("phm_billtemp_set", new QFilter("fieldentryentity.datatable.number", "=", tableName).toArray());
	}

	/** 数据表中已存在的行：主键值文本 -> 行（字段名不区分大小写） */
	public static Map<String, CaseInSensitiveMap> getExistedValue(String tableName, String pkField, List<Object> pkValues) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select * from " + tableName + " where ");
		sqlBuilder.appendIn(pkField, pkValues);
		return DB.query(CommonConsts.ROUTE_PHM, sqlBuilder, rs -> {
			Map<String, CaseInSensitiveMap> rows = new HashMap<>(pkValues.size());
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				CaseInSensitiveMap<Object> row = new CaseInSensitiveMap<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// 与计算结果转换后的 java.util.Date 比较
					row.put(metaData.getColumnName(i), value instanceof Timestamp ? new java.util.Date(((Timestamp) value).getTime()) : value);
				}
				// Rows are keyed by the primary key read as text, so callers must look them up by
				// the key's string form; if two rows share a key, the last one wins.
				rows.put(rs.getString(pkField), row);
			}
			return rows;
		});
	}

	/**
	 * 记录被引用数据表中修改过的字段，并把已更新过这些字段的流程资源差异重新置为未更新
	 */
	public static void saveDifferenceInfo(String tableName, Set<String> modifiedFields) {
		if (modifiedFields.isEmpty()) {
			return;
		}
		Set<String> fields = new HashSet<>();
		// Upper-cased so that matching against stored table fields ignores case.
		modifiedFields.forEach(field -> fields.add(field.toUpperCase()));
		DynamicObject dataTable = QueryServiceHelper.queryOne("phm_datatable", "id", new QFilter("number", "=", tableName).toArray());
		QFilter filter = new QFilter("datatable", "=", dataTable.getLong("id"));
		Set<String> recorded = new HashSet<>();
		List<Object> updatedIds = new ArrayList<>();
		for (DynamicObject diff : QueryServiceHelper.query(UPDATE_DIFF, "id,resourcetype,tablefield,latest", filter.toArray())) {
			String field = diff.getString("tablefield").toUpperCase();
			// DATATABLE rows are the table-level change records; their fields are remembered so
			// the same field is not inserted twice.
			if (ResourceTypeEnum.DATATABLE.getValue().equals(diff.getString("resourcetype"))) {
				recorded.add(field);
			} else if ("1".equals(diff.getString("latest")) && fields.contains(field)) {
				updatedIds.add(diff.getLong("id"));
			}
		}
		if (!updatedIds.isEmpty()) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			// Setting latest to "0" marks those resource diffs as needing another refresh.
			sqlBuilder.append("UPDATE t_phm_process_updatediff SET flatest = ? WHERE ", "0");
			sqlBuilder.appendIn("fid", updatedIds);
			DB.execute(CommonConsts.ROUTE_PHM, sqlBuilder);
		}
		// Only fields with no DATATABLE record yet get new rows; for example, modified {A,B} with
		// A already recorded inserts only B.
		fields.removeAll(recorded);
		List<DynamicObject> records = new ArrayList<>();
		for (String field : fields) {
			DynamicObject diff = ORM.create().newDynamicObject(UPDATE_DIFF);
			diff.set("datatable", dataTable.getLong("id"));
			diff.set("resourcetype", ResourceTypeEnum.DATATABLE.getValue());
			diff.set("tablefield", field);
			// Table-level records are stored with latest "1", whereas resource diffs created by
			// ProcessHistoryUtil start at "0".
			diff.set("latest", "1");
			records.add(diff);
		}
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
	}
}
