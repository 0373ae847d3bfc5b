/*
 * Runs a manual feature-value calculation and stores its result. eigenCalc validates the model and
 * entry, starts the calculation, and polls the engine once a second until it finishes; it then
 * starts a resource snapshot, polls that the same way, and returns the snapshot key as JSON.
 * saveCalcResult takes that key, reads the entry's result from the snapshot and upserts its rows
 * into a named data table through incrementInsertData, and calls the stop helper in its finally
 * block, so the two calls are meant to be made in that order. updateProcessData separately
 * resolves a process instance, refuses to run while its nodes are updating, and pushes its
 * non-latest field diffs into the resource data tables, reporting the outcome as a success flag
 * and message map.
 */
package kd.mmc.phm.mservice;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kscript.runtime.CaseInSensitiveMap;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.bizmodel.ValueTypeEnums;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.mservice.model.enums.BizModelCalcStatus;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.common.errorcode.PHMErrorCode;
import kd.mmc.phm.common.util.DBUtils;
import kd.mmc.phm.common.util.DataTableCompareUtils;
import kd.mmc.phm.common.util.PHMServiceUtils;
import kd.mmc.phm.common.util.process.ProcessHistoryUtil;
import kd.mmc.phm.mservice.api.IEigenValueService;
import kd.mmc.phm.mservice.process.ProcessResourceDataTableUpdate;

/**
 * 手工计算特征值、保存结果相关接口
 */
public class EigenValueService implements IEigenValueService {

	private static final Log LOG = LogFactory.getLog(EigenValueService.class);

	/**
	 * 手工计算特征值
	 *
	 * @param idStr 特征值模型ID
	 * @param entryIdStr 分录ID
	 * @return 包含快照key的结果JSON。
	 */
	@Override
	public String eigenCalc(String idStr, String entryIdStr) {

		// Rejects bad input as JSON before the model is loaded or started; checkParams fails on
		// blank ids, ids that are not longs, or a model with no query-type entry of that id.
		ApiResult apiResult = checkParams(idStr, entryIdStr);
		if (!apiResult.getSuccess()) {
			return SerializationUtils.toJsonString(apiResult);
		}
		// Long.parseLong cannot throw here because checkParams has already parsed idStr;
		// entryIdStr is validated but not used again in this method.
		DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.parseLong(idStr), "phm_eigenvalue");
		// 修改模型为正在计算中
		PHMServiceUtils.startCalc(model);

		LOG.info(ResManager.loadKDString("特征值服务开始计算", "EigenValueService_0", "mmc-phm-mservice"));
		
		// isFinish is set only in the FINISHED branch; the CRUSHED and UNREGIST branches leave the
		// loop by returning instead.
		boolean isFinish = false;
		String snapshotKey = "";
		// Shared by both polling loops: it turns false after the first in-progress log line and is
		// reset to true on FINISHED, so the snapshot wait also logs once.
		boolean first = true; // 只打印一次日志
		try {
			while (!isFinish) {
				// 循环判断模型引擎执行结果
				HashMap<String, Serializable> statusMap = PHMServiceUtils.queryLatestStatus(idStr);
				String calcStatus = (String) statusMap.get("status"); // 计算状态
				BizModelCalcStatus bizModelCalcStatus = BizModelCalcStatus.fromValue(calcStatus);

				// Any status other than the three named cases falls to default, which sleeps one
				// second and polls again.
				switch (bizModelCalcStatus) {
				case FINISHED:
					isFinish = true;
					first = true;
					// 开始创建资源快照
					snapshotKey = PHMServiceUtils.start2CreateSnapshot(idStr, null);
					Map<String, Serializable> snapshotStatus = PHMServiceUtils.querySnapshotStatus(idStr, snapshotKey);
					// The wait is driven by the snapshot's "sscp" value; any value other than
					// CALCULATING ends it, so the key is returned whatever that final value is.
					while (BizModelCalcStatus.CALCULATING.getValue().equals(snapshotStatus.get("sscp"))) {
						// 循环判断快照执行结果
						if (first) {
							LOG.info(ResManager.loadKDString("特征值服务获取快照状态中", "EigenValueService_1", "mmc-phm-mservice"));
							first = false;
						}
						Thread.sleep(1000);
						snapshotStatus = PHMServiceUtils.querySnapshotStatus(idStr, snapshotKey);
					}
					LOG.info(ResManager.loadKDString("特征值服务计算完成", "EigenValueService_2", "mmc-phm-mservice"));
					// This break leaves only the switch; the outer while then stops because
					// isFinish is now true.
					break;
				case CRUSHED:
					return SerializationUtils.toJsonString(ApiResult.fail(
							ResManager.loadKDString("模型计算出错，请联系管理员查看。", "EigenValueService_3", "mmc-phm-mservice")));
				case UNREGIST:
					return SerializationUtils.toJsonString(ApiResult.fail(
							ResManager.loadKDString("模型未注册，请联系管理员查看。", "EigenValueService_4", "mmc-phm-mservice")));
				default:
					if (first) {
						LOG.info(ResManager.loadKDString("特征值服务正在计算中", "EigenValueService_5", "mmc-phm-mservice"));
						first = false;
					}
					Thread.sleep(1000);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during either one-second sleep ends both loops and returns a failure
			// JSON without a snapshot key.
			return SerializationUtils.toJsonString(ApiResult.fail(ResManager.loadKDString(
					"等待查询计算状态出错。线程被休眠被打断", "EigenValueService_6", "mmc-phm-mservice")));
		}
		// Covers the case where start2CreateSnapshot gave back an empty key.
		if (StringUtils.isEmpty(snapshotKey)) {
			return SerializationUtils.toJsonString(
					ApiResult.fail(ResManager.loadKDString("未获取到快照key。", "EigenValueService_7", "mmc-phm-mservice")));
		}
		return SerializationUtils.toJsonString(ApiResult.success(snapshotKey));
	}

	/**
	 * 保存手工计算的特征值结果
	 *
	 * @param id 特征值模型ID
	 * @param entryId 分录ID
	 * @param tableName 数据表名称
	 * @param snapshotKey 计算返回的快照key。
	 * @return 保存结果的JSON
	 */
	@Override
	public String saveCalcResult(String id, String entryId, String tableName, String snapshotKey) {
		// The outer try exists for its finally, so stopCalc runs on every exit, including the
		// early validation returns and the exception path below.
		try {
			ApiResult apiResult = checkParams(id, entryId);
			if (!apiResult.getSuccess()) {
				return SerializationUtils.toJsonString(apiResult);
			}
			// 获取快照获取运算结果
			Map<String, Serializable> result = PHMServiceUtils.queryResRuntimeDatas(id, snapshotKey);
			// The snapshot result is a map keyed by entry id; only a null map is reported as a
			// missing snapshot.
			if (null == result) {
				return SerializationUtils.toJsonString(
						ApiResult.fail(ResManager.loadKDString("查询不到对应快照数据。", "EigenValueService_8", "mmc-phm-mservice")));
			}
			// 特征值引擎执行结果
			@SuppressWarnings("unchecked")
			Map<String, Object> calcResult = (Map<String, Object>) result.get(entryId);
			// 获取特征值模型实体数据
			DynamicObject eigenValue = ORM.create().queryOne("phm_eigenvalue", "id, entryentity.id, entryentity.valuename", new QFilter[] {
					new QFilter("entryentity.id", "=", Long.parseLong(entryId)) });
			// 数据表
			DynamicObject dataTable = QueryServiceHelper.queryOne("phm_datatable", "id", new QFilter[] {
					new QFilter("number", "=", tableName) });
			// The table is looked up by its number; only its id is passed on, and
			// incrementInsertData reloads the full table definition from it.
			if (null == dataTable) {
				return SerializationUtils.toJsonString(ApiResult.fail(
						ResManager.loadKDString("数据表", "EigenValueService_9", "mmc-phm-mservice") + tableName + ResManager.loadKDString("不存在。", "EigenValueService_10", "mmc-phm-mservice")));
			}
			long dataTableId = dataTable.getLong("id");

			try {
				// The value name of the first loaded entry is used only in the error text built
				// when a result column has no matching table field.
				StringBuilder errorMsg = incrementInsertData(dataTableId, calcResult,
						eigenValue.getDynamicObjectCollection("entryentity").get(0).getString("valuename"));
				// A non-empty builder carries a validation or SQL failure, and its text becomes
				// the failure message; exceptions thrown during conversion or insert come out as
				// ApiResult.ex instead.
				if (errorMsg.length() > 0) {
					return SerializationUtils.toJsonString(ApiResult.fail(errorMsg.toString()));
				}
				return SerializationUtils.toJsonString(ApiResult.success("success"));
			} catch (Throwable e) {
				return SerializationUtils.toJsonString(ApiResult.ex(e));
			}
		} finally {
			// 计算完成后执行引擎停止接口 
			PHMServiceUtils.stopCalc(id, null);
		}
	}

	/**
     * 更新流程处理资源
     * @param processNum 流程定义编码
     * @param orgNum 创建组织编码
     * @param processHistroyNum 流程运行版本号
     * @param copyVersion 拷贝版本，1表示拷贝版
     */
    @Override
    public Map<String, Object> updateProcessData(String processNum, String orgNum, String processHistroyNum, String copyVersion) {
        // success is returned as the string "1" or "0"; any exception below sets it to "0" and
        // appends the exception message to msg.
        String success = "1";
        String msg = ResManager.loadKDString("流程更新成功。", "EigenValueService_11", "mmc-phm-mservice");
        try {
            // The three required arguments throw KDBizException so the shared catch turns them
            // into a failure map; orgNum is optional and only narrows the definition lookup when
            // it is non-empty.
            if (StringUtils.isEmpty(processNum)) {
                throw new KDBizException(PHMErrorCode.bizException,
                        ResManager.loadKDString("流程定义编码为空。", "EigenValueService_12", "mmc-phm-mservice"));
            }
            if (StringUtils.isEmpty(processHistroyNum)) {
                throw new KDBizException(PHMErrorCode.bizException,
                        ResManager.loadKDString("流程运行版本号为空。", "EigenValueService_13", "mmc-phm-mservice"));
            }
            if (StringUtils.isEmpty(copyVersion)) {
                throw new KDBizException(PHMErrorCode.bizException, ResManager.loadKDString("拷贝版本为空。", "EigenValueService_14", "mmc-phm-mservice"));
            }

            //获取流程实例
            DynamicObject processHistory = getProcessHistory(processNum, orgNum, processHistroyNum, copyVersion);

            //判断流程是否在更新中
            int count = ProcessHistoryUtil.countUpatingNodes(processHistory.getLong("id"));
            // Any node still updating for this process instance blocks a second concurrent update.
            if (count > 0) {
                throw new KDBizException(PHMErrorCode.bizException,
                        ResManager.loadKDString("流程正在更新中，请稍后再试。", "EigenValueService_15", "mmc-phm-mservice"));
            }

            //更新相关字段
            ProcessHistoryUtil.updateDiffField(processHistory);
            // The id is read after updateDiffField, and the diff rows for that instance are loaded
            // next.
            long processHistoryId = processHistory.getLong("id");

            List<MainDataUpateParam> upateParams = getMainUpdateParams(processHistoryId);
            // Raised when the instance has no diff rows at all; the second check below raises the
            // same message when every row is already marked latest.
            if (CollectionUtils.isEmpty(upateParams)) {
            	throw new KDBizException(PHMErrorCode.bizException,
                        ResManager.loadKDString("没有要更新的字段。", "EigenValueService_16", "mmc-phm-mservice"));
            }
            if (upateParams != null) {
            	// Rows marked latest are dropped, so only fields not yet brought up to date reach
            	// the resource table update.
            	upateParams = upateParams.stream().filter(item -> !item.getLatest()).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(upateParams)) {
            	throw new KDBizException(PHMErrorCode.bizException,
                        ResManager.loadKDString("没有要更新的字段。", "EigenValueService_16", "mmc-phm-mservice"));
            }
            //更新资源数据表中数据
            ProcessResourceDataTableUpdate.updateResourceTableData(processHistoryId, upateParams, true);
	} catch (Exception e) {
			// The stack trace goes to the log; the caller sees only the message text.
			LOG.error(ResManager.loadKDString("启动流程数据表数据更新失败。", "EigenValueService_17", "mmc-phm-mservice"), e);
            success = "0";
            msg = ResManager.loadKDString("流程更新失败,", "EigenValueService_18", "mmc-phm-mservice") + e.getMessage();
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }

    /**
     * Loads the update-diff rows of one process instance and maps each into a MainDataUpateParam,
     * taking the data table by its number and the resource by its id; latest is true only for the
     * string "1". Returns null rather than an empty list when no rows exist.
     */
    private List<MainDataUpateParam> getMainUpdateParams(long processHistoryId) {
        QFilter qFilter = new QFilter("processhistory", "=", processHistoryId);
        DynamicObject[] updateDiffs = BusinessDataServiceHelper.load("phm_process_updatediff",
                "id,datatable,resourcetype,resource,tablefield,fieldtype,latest", qFilter.toArray());
        if (updateDiffs == null || updateDiffs.length == 0) {
            return null;
        }
        List<MainDataUpateParam> params = Lists.newArrayListWithExpectedSize(updateDiffs.length);
        Arrays.stream(updateDiffs).forEach(item -> {
            MainDataUpateParam param = new MainDataUpateParam();
            param.setId(item.getLong("id"));
            param.setDataTable(item.getString("datatable.number"));
            param.setResourceType(item.getString("resourcetype"));
            param.setField(item.getString("tablefield"));
            param.setResourceId(item.getLong("resource_id"));
            param.setType(item.getString("fieldtype"));
            param.setLatest("1".equals(item.getString("latest")));
            params.add(param);
        });
        return params;
    }

    /**
     * 返回流程实例
     *
     * @param processNum 流程定义编码
     * @param orgNum 创建组织编码
     * @param processHistroyNum 流程运行版本号
     * @param copyVersion 拷贝版本
     * @return 流程实例
     */
    private DynamicObject getProcessHistory(String processNum, String orgNum, String processHistroyNum, String copyVersion) {

        // The flow definition is matched by number, narrowed to the creating organization's number
        // when orgNum is given, and a missing definition throws.
        QFilter processFilter = new QFilter("number", "=", processNum);
        if (StringUtils.isNotEmpty(orgNum)) {
            processFilter.and("createorg.number", "=", orgNum);
        }
        //获取流程定义
        DynamicObject process =  QueryServiceHelper.queryOne("phm_flow_define", "id", processFilter.toArray());
        if (process == null) {
            throw new KDBizException(new ErrorCode("getProcessId", ResManager.loadKDString("不存在流程定义编码:", "EigenValueService_19", "mmc-phm-mservice") + processNum + ResManager.loadKDString("的流程。", "EigenValueService_20", "mmc-phm-mservice")));
        }
        // Every later instance lookup is restricted to instances of this definition.
        QFilter qFilter = new QFilter("flowdefine", "=", process.getLong("id"));
        String orderby = null;
        // For copy version "1" the given number names the parent instance: the parent is found
        // first and the newest child (createtime desc, limit 1) is returned. Otherwise "-0" is
        // appended, e.g. "P100" becomes "P100-0", and that exact instance is fetched.
        if ("1".equals(copyVersion)) {
            orderby = "createtime desc";
            //获取拷贝流程的父流程实例
            QFilter parentProcessFilter = new QFilter("number","=", processHistroyNum);
            // Combining with the definition filter keeps a same-numbered instance of another
            // definition from being taken as the parent.
            parentProcessFilter.and(qFilter);
            DynamicObject parentProcess = QueryServiceHelper.queryOne("phm_process_history","id", parentProcessFilter.toArray());
            if (parentProcess == null) {
                throw new KDBizException(new ErrorCode("getProcessHistoryId", ResManager.loadKDString("不存在流程运行版本号:", "EigenValueService_21", "mmc-phm-mservice") + processHistroyNum
                        + ResManager.loadKDString("的流程实例。", "EigenValueService_22", "mmc-phm-mservice")));
            }
            qFilter.and("parentid", "=", parentProcess.getLong("id"));
        } else {
            processHistroyNum = processHistroyNum + "-0";
            qFilter.and("number", "=", processHistroyNum);
        }
        // With a null order in the non-copy case, the limit of 1 returns the first row matching
        // the exact number.
        DynamicObjectCollection processHistorys = QueryServiceHelper.query("phm_process_history", "id,flowdefine_id,parentid,createtime", qFilter.toArray(), orderby, 1);
        // Throws instead of returning null so callers can use the result directly; in the non-copy
        // case the message shows the suffixed number.
        if (processHistorys == null || processHistorys.isEmpty()) {
            throw new KDBizException(new ErrorCode("getProcessHistoryId", ResManager.loadKDString("不存在流程运行版本号:", "EigenValueService_21", "mmc-phm-mservice") + processHistroyNum
                    + ResManager.loadKDString("的流程实例。", "EigenValueService_22", "mmc-phm-mservice")));
        }
        return processHistorys.get(0);
    }

    /**
     * 特征引擎返回数据增量写入数据表：主键已存在则更新，否则插入
     */
    private StringBuilder incrementInsertData(long dataTableId, Map<String, Object> calcResult, String valueName) {
        // Builds one parameterized INSERT and one UPDATE from the table's field entries, checks
        // the result columns against them, then splits result rows into updates for keys already
        // stored and inserts for the rest. Validation and update failures come back as text in
        // this builder, not as exceptions.
        StringBuilder errorMsg = new StringBuilder();
        // 数据表
        DynamicObject dataTable = ORM.create()
                .queryOne("phm_datatable", new QFilter("id", "=", dataTableId).toArray());
        String tableName = dataTable.getString("number");

        DynamicObjectCollection collection = dataTable.getDynamicObjectCollection("entryentity");
        // 数据表字段数量
        int dataTableFieldSize = collection.size();
        // Index of the last parameter; the placeholder loop and every row's value array put the
        // primary key there.
        int dataTableFieldMax = dataTableFieldSize - 1;
        // 计算结果字段名。
        @SuppressWarnings("unchecked")
        List<String> sortedColLabels = (List<String>) calcResult.get("sortedColLabels");
        int colCount = sortedColLabels.size();
        // 数据表字段个数与计算结果字段个数不相等:
        if (dataTableFieldSize != colCount) {
            // Only the counts are compared here; names are matched one by one further down.
            errorMsg.append(String.format(
                    ResManager.loadKDString("保存计算结果失败。数据表[%s]字段个数[%d]与计算结果字段个数[%d]不相等, 请先删除数据表再操作", "EigenValueService_23", "mmc-phm-mservice"), tableName,
                    dataTableFieldSize, colCount));
            return errorMsg;
        }
        // 主键在计算结果中的位置及主键字段名
        int primaryKeyIndex = 0;
        String primaryKey = "";
        StringBuilder insertSqlSb = new StringBuilder();
        StringBuilder updateSqlSb = new StringBuilder();
        // 数据表字段名
        Set<String> fieldNameSet = new HashSet<>();
        // 收集数据表字段名及主键字段名
        for (DynamicObject dynamicObject : collection) {
            // Names are upper-cased so result labels match regardless of case; if several fields
            // are flagged as key, the last one flagged wins.
            String fieldName = dynamicObject.getString("fieldname").toUpperCase();
            fieldNameSet.add(fieldName);
            if (dynamicObject.getBoolean("primarykey")) {
                primaryKey = fieldName;
            }
        }
        List<String> upperSortedColLabels = sortedColLabels.stream().map(String::toUpperCase)
                .collect(Collectors.toList());
        // 非主键的字段及对应的索引. 主键值放在最后一位
        Map<String, Integer> field2Index = new HashMap<>(16);

        // Non-key columns follow table order and the key goes last. Example: fields ID (key), A, B
        // give INSERT INTO T (A,B,ID) VALUES (?,?,?) and UPDATE T SET A=?,B=? WHERE ID=?, so both
        // statements take the same value array.
        insertSqlSb.append("INSERT INTO ").append(tableName).append(" (");
        updateSqlSb.append("UPDATE ").append(tableName).append(" SET ");
        int j = 0;
        // Table fields and result labels are walked by the same index i; a missing label is
        // recorded but the loop continues, so every missing label is reported at once.
        for (int i = 0; i < dataTableFieldSize; i++) {
            DynamicObject dynamicObject = collection.get(i);
            String fieldName = dynamicObject.getString("fieldname").toUpperCase();
            String sortedColLabel = upperSortedColLabels.get(i);
            if (!fieldNameSet.contains(sortedColLabel)) {
                errorMsg.append(ResManager.loadKDString("值名称", "EigenValueService_24", "mmc-phm-mservice")).append('[').append(valueName).append(']')
                .append(ResManager.loadKDString("分录计算结果字段名", "EigenValueService_25", "mmc-phm-mservice")).append('[').append(sortedColLabel).append(']')
                .append(ResManager.loadKDString("在数据表", "EigenValueService_26", "mmc-phm-mservice")).append('[').append(tableName).append(']')
                .append(ResManager.loadKDString("中不存在", "EigenValueService_27", "mmc-phm-mservice")).append("\r\n");		
            }
            if (dynamicObject.getBoolean("primarykey")) {
                // The key's position comes from the result labels, not the table order, because
                // rows are read in result order.
                primaryKeyIndex = upperSortedColLabels.indexOf(fieldName);
            } else {
                // j numbers the non-key fields 0, 1, 2… in table order; field2Index later maps
                // each result column to its slot in the value array.
                field2Index.put(fieldName, j++);
                insertSqlSb.append(fieldName).append(',');
                updateSqlSb.append(fieldName).append("=?,");
            }
        }
        insertSqlSb.append(primaryKey).append(") VALUES (");
        // Emits exactly dataTableFieldSize placeholders, closing with ')' after the last; three
        // fields give (?,?,?).
        for (int j1 = 0; j1 < dataTableFieldSize; j1++) {
            insertSqlSb.append('?');
            if (j1 == dataTableFieldMax) {
                insertSqlSb.append(')');
                break;
            }
            insertSqlSb.append(',');
        }
        // Removes the comma left after the last "=?" before the WHERE clause is added.
        updateSqlSb.deleteCharAt(updateSqlSb.length() - 1);
        updateSqlSb.append(" WHERE ").append(primaryKey).append("=?");

        // Label errors are returned before the key check, so a table without a key field is
        // reported only once all names match.
        if (errorMsg.length() != 0) {
            return errorMsg;
        }

        if (StringUtils.isBlank(primaryKey)) {
            errorMsg.append(String.format(
                    ResManager.loadKDString("保存计算结果失败。数据表[%s]找不到主键字段名", "EigenValueService_28", "mmc-phm-mservice"),
                    tableName));
            return errorMsg;
        }
        // 保存实际值
        @SuppressWarnings("unchecked")
        Map<String, Object> datas = (Map<String, Object>) calcResult.get("datas");
        @SuppressWarnings("unchecked")
        List<List<Object>> rows = (List<List<Object>>) datas.get("rows");
        // An empty row list is reported as an error rather than treated as nothing to save.
        if (rows.isEmpty()) {
            errorMsg.append(ResManager.loadKDString("保存计算结果失败。计算结果中数据为空", "EigenValueService_29", "mmc-phm-mservice"));
            return errorMsg;
        }
        // 主键的值
        List<Object> primaryValues = Lists.newArrayListWithExpectedSize(rows.size());
        for (List<Object> row : rows) {
            primaryValues.add(row.get(primaryKeyIndex));
        }
        // For a referenced table the stored values are fetched so that changed fields can be
        // recorded; otherwise only the set of stored keys is queried.
        boolean referenced = DataTableCompareUtils.validateRef(tableName);
        LOG.info(ResManager.loadKDString("数据表: {}, 是否被引用: {}", "EigenValueService_30", "mmc-phm-mservice"), tableName, referenced);
        Map<String, CaseInSensitiveMap> primary2Value = !referenced ? Collections.emptyMap() :
                DataTableCompareUtils.getExistedValue(tableName, primaryKey, primaryValues);
        // 记录被修改的字段名
        Set<String> modifyFields = new HashSet<>();
        // 获取已经存在的主键值，先更新，不存在的则直接新增
        Set<String> existedPrimaryValues = referenced ? primary2Value.keySet() : getExistedPrimaryValues(tableName, primaryKey, primaryValues);
        int existedPrimaryValuesSize = existedPrimaryValues.size();

        // These sizes are only capacity hints; the lists grow if rows repeat a key.
        int insertValueSize = rows.size() - existedPrimaryValuesSize;
        List<Object[]> insertValues = Lists.newArrayListWithExpectedSize(insertValueSize);
        List<Object[]> updateValues = Lists.newArrayListWithExpectedSize(existedPrimaryValuesSize);
        // 数据写入前需要按列类型进行转换
        @SuppressWarnings("unchecked")
        Map<String, Object> colTypes = (Map<String, Object>) calcResult.get("colTypes");
        // Each row becomes one Object[] in parameter order, then goes to the update list if its
        // key is stored, else to the insert list.
        for (List<Object> row : rows) {

            Object primaryValue = row.get(primaryKeyIndex);
            String primaryValueStr = String.valueOf(primaryValue);
            boolean forUpdate = existedPrimaryValues.contains(primaryValueStr);
            // 转换计算结果
            Object[] value = new Object[dataTableFieldSize];
            for (int i = 0; i < dataTableFieldSize; i++) {
                // The key column is skipped here and placed in the last slot after the inner loop.
                if (i == primaryKeyIndex) {
                    continue;
                }
                Object rowData = row.get(i);
                String fieldName = sortedColLabels.get(i);
                // colTypes is keyed by the label as the engine gave it; a type outside the five
                // handled here is passed on unconverted.
                String colType = (String) colTypes.get(fieldName);
                // 转换数据 
                if (VType.STRING.name().equals(colType)) {
                    rowData = ObjectConverter.convert(rowData, String.class, false);
                } else if (VType.BIGINT.name().equals(colType)) {
                    rowData = ObjectConverter.convert(rowData, Long.class, false);
                } else if (VType.DECIMAL.name().equals(colType)) {
                    rowData = ObjectConverter.convert(rowData, BigDecimal.class, false);
                } else if (VType.TIMESTAMP.name().equals(colType)) {
                    // TIMESTAMP also accepts epoch milliseconds as a Long, e.g. 0L becomes the
                    // Date for 1970-01-01T00:00:00Z; other values go through the converter like
                    // DATETIME.
                    rowData = (rowData instanceof Long) ? new Date((Long) rowData)
                            : ObjectConverter.convert(rowData, Date.class, false);
                } else if (VType.DATETIME.name().equals(colType)) {
                    rowData = ObjectConverter.convert(rowData, Date.class, false);
                }
                // The upper-cased label finds this value's table-order slot in the parameter
                // array.
                value[field2Index.getOrDefault(fieldName.toUpperCase(), 0)] = rowData;

                // Change tracking runs only for referenced tables and rows being updated, and
                // skips a field once any row has already marked it changed.
                if (!referenced || !forUpdate || modifyFields.contains(fieldName)) {
                    continue;
                }
                // 判断新值和旧值是否一致 如果为不一致
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map) primary2Value.get(primaryValueStr);
				// A key with no fetched old row is not compared, so its fields are not recorded as
				// changed.
				if (map != null) {
					Object oldValue = map.get(fieldName);
					boolean equals;
                    if (VType.DECIMAL.name().equals(colType)) {
						BigDecimal newDecimal = (BigDecimal) rowData;
						// Decimals are compared with compareTo, so 1.0 and 1.00 count as
						// unchanged. A non-decimal old value is first parsed from its string form.
						// An empty value on either side is unchanged only when both are empty.
						equals = oldValue == null || newDecimal == null ? oldValue == newDecimal
								: oldValue instanceof BigDecimal ? ((BigDecimal) oldValue).compareTo(newDecimal) == 0
								: new BigDecimal(String.valueOf(oldValue)).compareTo(newDecimal) == 0;
					} else {
						// Other types use equals, so a Long 5 and an Integer 5 would count as
						// changed.
						equals = Objects.equals(oldValue, rowData);
					}
                    if (!equals) {
                        modifyFields.add(fieldName);
                    }
                }

            }
            // The key fills the last slot, matching the last placeholder in both statements.
            value[dataTableFieldMax] = primaryValue;
            if (forUpdate) {
                updateValues.add(value);
                continue;
            }
            insertValues.add(value);
        }
        // 立即清除可回收资源
        primary2Value.clear();
        String insertSql = insertSqlSb.toString();
        if (!insertValues.isEmpty()) {
            LOG.info(ResManager.loadKDString("[特征值保存计算结果]开始执行插入语句, tableName: {}", "EigenValueService_31", "mmc-phm-mservice"), tableName);
            // Inserts are executed outside the requiresNew transaction opened below, so a rollback
            // of the updates does not cover them.
            DBUtils.executeBatch(insertSql, insertValues);
            LOG.info(ResManager.loadKDString("[特征值保存计算结果]插入成功, size: {}, tableName: {}", "EigenValueService_32", "mmc-phm-mservice"), insertValues.size(),
                    tableName);
            // 立即清除引用。
            insertValues.clear();
        }
        if (!updateValues.isEmpty()) {

            // 新建事务
            try (TXHandle txHandle = TX.requiresNew()) {
                // The batch update and the difference record share one new transaction; any
                // failure marks it for rollback and adds the message to errorMsg.
                try {
                    LOG.info(ResManager.loadKDString("[特征值保存计算结果]开始执行更新语句, tableName: {}", "EigenValueService_33", "mmc-phm-mservice"), tableName);
                    DBUtils.executeBatch(updateSqlSb.toString(), updateValues);
                    LOG.info(ResManager.loadKDString("[特征值保存计算结果]更新成功, size: {}, tableName: {}", "EigenValueService_34", "mmc-phm-mservice"), updateValues.size(),
                            tableName);
                    // 立即清除引用
                    updateValues.clear();
                    // 保存差异数据
                    DataTableCompareUtils.saveDifferenceInfo(tableName, modifyFields);
                } catch (Throwable exception) {
                    // 回滚事务
                    txHandle.markRollback();
                    // The exception text is appended to the localized prefix, and the same text is
                    // logged with the stack trace.
                    String msg = ResManager.loadKDString("执行SQL语句时出现异常: ", "EigenValueService_35", "mmc-phm-mservice") + exception.getMessage();
                    // 更新失败
                    errorMsg.append(msg);
                    LOG.error(msg, exception);
                }
            }
        }

        // An empty builder here means all inserts and updates ran without a recorded failure.
        return errorMsg;
    }

    /**
     * Selects the key column for all given values with an IN clause on the phm route, collecting
     * each as a string through getString so it can be compared with String.valueOf of each row's
     * key.
     */
    private Set<String> getExistedPrimaryValues(String tableName, String primaryKey, List<Object> primaryValues) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select " + primaryKey + " from " + tableName + " where ");
        sqlBuilder.appendIn(primaryKey, primaryValues);
        return DB.query(DBRoute.of("phm"), sqlBuilder, resultSet -> {
            Set<String> existedPrimaryValues = new HashSet<>(10);
            while (resultSet.next()) {
                existedPrimaryValues.add(resultSet.getString(1));
            }
            return existedPrimaryValues;
        });
    }

    /**
     * id与entryId校验
     *
     * @param idStr 特征值模型ID
     * @param entryIdStr 分录ID
     * @return 校验结果
     */
    private ApiResult checkParams(String idStr, String entryIdStr) {

        // Checks run in order: either argument blank, then either not a long, then the lookup
        // below; success carries 1 as its data.
        if (StringUtils.isBlank(idStr) || StringUtils.isBlank(entryIdStr)) {
            return ApiResult.fail(String.format(ResManager.loadKDString("传入参数为空。 id: %s, entryId: %s", "EigenValueService_36", "mmc-phm-mservice"), idStr, entryIdStr));
        }

		long id;
		long entryId;
		try {
			id = Long.parseLong(idStr);
			entryId = Long.parseLong(entryIdStr);
		} catch (Exception exception) {
			return ApiResult.fail(String.format(ResManager.loadKDString("数据转换出错: %s。 id: %s, entryId: %s", "EigenValueService_37", "mmc-phm-mservice"),
					exception.getMessage(), idStr, entryIdStr));
		}

		// 判断分录是否为查询类型
		QFilter[] filters = new QFilter[] {
				new QFilter("id", "=", id),
				new QFilter("entryentity.id", "=", entryId),
				new QFilter("entryentity.valuetype", "=", ValueTypeEnums.QUERY.getValue())
		};
		// Fails unless a phm_eigenvalue row matches all three filters: the model id, the entry id,
		// and the query value type.
		if (!QueryServiceHelper.exists("phm_eigenvalue", filters)) {
			return ApiResult.fail(String.format(ResManager.loadKDString("特征值为空或特征值没有查询类型分录。 id: %s, entryId: %s", "EigenValueService_38", "mmc-phm-mservice"), idStr, entryIdStr));
		}

        return ApiResult.success(1);
    }


}
