/*
 * Copies current values from backing database tables into the saved spreadsheet content of
 * data-template process resources, and marks the related process diff rows as latest. The
 * single-resource path loads the template, its field configuration and the history record's
 * compressed spread JSON. Then, for each data table, it looks up the rows by their key cells and
 * writes the returned values into the cells. Finally it recompresses and saves the spread and
 * stamps the resource's modify time, all inside one new transaction. The list entry point sets the
 * manual-update status to 1 before handing the parameters to ProcessAutoUpdateRunner.
 */
package kd.mmc.phm.mservice.process;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.enums.DataTempClassifyEnum;
import kd.mmc.phm.common.enums.DataTempDataSourceEnum;
import kd.mmc.phm.common.enums.FieldType;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.serviece.workbench.ProcessCalcLogService;
import kd.mmc.phm.common.spread.SpreadPraseUtil;
import kd.mmc.phm.common.spread.SpreadUtils;

public class ProcessResourceDataTableUpdate {
    /**
     * Algorithm key passed to DB.queryDataSet when the batched lookups run in setSpreadValue.
     */
    private static final String ALGO_KEY = "ProcessResourceDataTableUpdate";


    /**
     * A null or empty parameter list leaves the log status untouched. Otherwise the status change
     * to 1 is made before the runner is called, and sync is passed through unchanged.
     */
    public static void updateResourceTableData(Long processHistoryId, List<MainDataUpateParam> upateParams, boolean sync) {
        if (CollectionUtils.isEmpty(upateParams)) {
            return;
        }
        //更改当前日志表的手动更新状态为进行中，后续再更新
        ProcessCalcLogService.changeProcessManualUpdateStatus(processHistoryId, 1);
        ProcessAutoUpdateRunner.autoUpdate(processHistoryId, upateParams, sync);

    }

    /**
     * 更新资源对应的数据表
     *
     * @param resource    资源
     * @param upateParams 更新参数
     */
    public static void updateReousrceDataTableData(DynamicObject resource, List<MainDataUpateParam> upateParams) {
        if (resource == null || upateParams == null || upateParams.isEmpty()) {
            return;
        }

        DynamicObject resourceObj = resource.getDynamicObject("resource_number");
        if (resourceObj == null) {
            return;
        }
        // Every exception inside marks the new transaction for rollback and is rethrown. The
        // history spread and the resource modify time are therefore written together or not at
        // all.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String resourceType = resource.getString("resource_type");
                if (!ResourceTypeEnum.DATETEMP.getValue().equals(resourceType)) {
                    //此处仅处理数据模板
                    return;
                }
                long resourceId = resourceObj.getLong("id");
                //先按照资源id分组，只获取当前资源的更新参数
                Map<String, List<MainDataUpateParam>> mapParams = upateParams.stream().filter(item -> item.getResourceId()
                        .longValue() == resourceId).collect(Collectors.groupingBy(MainDataUpateParam::getDataTable));
                //获取数据模板
                DynamicObject dateTemp = getDataTemp(resourceId);
                if (dateTemp == null) {
                    return;
                }
                String tempclassify = dateTemp.getString("tempclassify");
                long tempConfId = dateTemp.getLong("tempconf");

                // The field configuration comes from the phm_billtemp_set record whose id is the
                // template's tempconf.
                DynamicObject tempConf = BusinessDataServiceHelper.loadSingleFromCache(tempConfId, "phm_billtemp_set");
                DynamicObjectCollection fieldConf = tempConf.getDynamicObjectCollection("fieldentryentity");

                if (fieldConf == null || fieldConf.isEmpty()) {
                    return;
                }

                // Only fields sourced from a data table are kept, grouped by that table's number,
                // so each table is processed once with all its fields. A field with no datatable
                // object throws here.
                Map<String, List<DynamicObject>> dataTableMap = fieldConf.stream().filter(item -> StringUtils
                        .equals(DataTempDataSourceEnum.DATATABLE.getValue(), item.getString("dataresource")))
                        .collect(Collectors.groupingBy(item -> item.getDynamicObject("datatable").getString("number")));

                DynamicObject dataTempHistoryData = resource.getDynamicObject("resource_data");
                // With no resource_data the id is null; if no history record is found, updateData
                // returns at its null check and only the modify time is stamped.
                Object dataTempHistoryId = dataTempHistoryData == null ? null : dataTempHistoryData.get("id");
                //只需要历史版本的id和固化内容，不需要获取全表
                DynamicObject dataTempHistory = getDataTempHistory(dataTempHistoryId, resource.getString("resource_datatype"));
                //单行、多行模板更新
                if (StringUtils.equals(tempclassify, DataTempClassifyEnum.SINGLE.getValue())
                        || StringUtils.equals(tempclassify, DataTempClassifyEnum.MULTI.getValue())) {
                    updateData(dateTemp, dataTempHistory, dataTableMap, mapParams);
                }

                updateSourceUpdate(resource);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 更新资源更新时间
     *
     * @param resource
     */
    private static void updateSourceUpdate(DynamicObject resource) {
        // 构造过程资源更新对象
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_resources"), resource.get("id"));
        dynamicObject.set("resource_modifytime", new Date());
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 固化数据更新
     *
     * @param dataTemp
     * @param dataTempHistory 只有id和spread内容
     * @param dataTableMap    数据源按照数据表分组
     * @param mapParams
     */
    private static void updateData(DynamicObject dataTemp, DynamicObject dataTempHistory
            , Map<String, List<DynamicObject>> dataTableMap, Map<String, List<MainDataUpateParam>> mapParams) {
        if (dataTemp == null || dataTempHistory == null || dataTableMap == null || mapParams == null) {
            return;
        }
        // realrow is the lowest row index that updateSpreadByDataTable will rewrite.
        int realRow = dataTemp.getInt("realrow");
        String spreadString = dataTempHistory.getString("spreadjson_tag");
        Map<String, Object> spreadObject = SpreadPraseUtil.getSpreadObject(spreadString);
        //获取单行数据的表格对象
        Map<String, Object> dataTableObject = SpreadPraseUtil.getSpreadDataTableObject(spreadObject);
        for (Map.Entry<String, List<DynamicObject>> mapEntry : dataTableMap.entrySet()) {
            List<DynamicObject> columnConfs = mapEntry.getValue();
            String tableName = mapEntry.getKey();
            // When no parameter names this table, updateColumns is null; fielterIndexItems then
            // yields an empty list and the table is skipped.
            List<MainDataUpateParam> updateColumns = mapParams.get(tableName);
            updateSpreadByDataTable(tableName, realRow, dataTableObject, columnConfs, updateColumns);
        }
        String spreadJson = SerializationUtils.toJsonString(spreadObject);
        spreadString = SpreadUtils.convertCompressJson(spreadJson);
        // The recompressed spread is written back to phm_filldata_history under the history
        // record's id.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_filldata_history"), dataTempHistory.get("id"));
        dynamicObject.set("spreadjson_tag", spreadString);
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 更新表格数据
     *
     * @param tableName     表名称
     * @param realRow       真实行
     * @param spreadData    表格对应数据
     * @param columnConfs   列对应数据
     * @param updateColumns 更新参数
     */
    private static void updateSpreadByDataTable(String tableName, Integer realRow, Map<String, Object> spreadData, List<DynamicObject> columnConfs, List<MainDataUpateParam> updateColumns) {
        StringJoiner selectFieldJoiner = new StringJoiner(",");
        StringJoiner whereJoiner = new StringJoiner(" and ");
        // Fields with fieldlogic "1" are keys that form the where clause. Fields with "2" are
        // values that form the select list, kept only if an update parameter names them. Example:
        // key A at col 0, key B at col 1 and value C at col 3 give, for spread row "7", select
        // '7',C from T where A = ? and B = ? with the cells at cols 0 and 1 bound.
        Map<String, List<DynamicObject>> logicTypes = columnConfs.stream().collect(Collectors.groupingBy(item -> (item.getString("fieldlogic"))));
        List<DynamicObject> indexItems = logicTypes.get("1");
        List<DynamicObject> indexValues = logicTypes.get("2");
        //筛选实际的值更新字段
        indexValues = fielterIndexItems(indexValues, updateColumns);
        // Without at least one key and one requested value field, nothing can be matched or
        // written.
        if (indexItems == null || indexItems.isEmpty() || indexValues == null || indexValues.isEmpty()) {
            return;
        }
        //构造索引字段过滤条件
        int startRow = realRow;
        for (DynamicObject indexItem : indexItems) {
            String fieldNumber = indexItem.getString("fieldnumber");
            int startrow = indexItem.getInt("startrow") - 1;
            if (startrow > startRow) {
                startRow = startrow;
            }
            // Placeholders are added in indexItems order, the same order the params array is
            // filled for each row.
            whereJoiner.add(fieldNumber + " = ? ");

        }
        indexValues.forEach(item -> {
            String fieldNumber = item.getString("fieldnumber");
            // Select order here fixes the result column positions that setSpreadValue reads.
            selectFieldJoiner.add(fieldNumber);

        });
        String selectField = selectFieldJoiner.toString();
        String where = whereJoiner.toString();
        //单次最大查询行数
        int cycle = 20;
        int num = 0;
        SqlBuilder unionSql = new SqlBuilder();
        if (spreadData == null) {
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = spreadData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> row = iterator.next();
            // Spread row keys must be numeric strings; any other key throws NumberFormatException,
            // which rolls back the transaction.
            int index = Integer.parseInt(row.getKey());
            if (index < startRow) {
                continue;
            }
            num++;
            Map<String, Object> rowData = (Map<String, Object>) row.getValue();
            //构造过滤字段
            Object[] params = new Object[indexItems.size()];
            for (int j = 0; j < indexItems.size(); j++) {
                DynamicObject field = indexItems.get(j);
                int col = field.getInt("cellcol");
                String fieldType = field.getString("fieldtype");
                // Cells are keyed by the column number as a string. A row without that cell passes
                // null to getCellValue.
                Object cellValue = SpreadPraseUtil.getCellValue((Map<String, Object>) rowData.get(col + ""));
                //依据字段类型转成对应的类型
                cellValue = coverDataToFieldType(fieldType, cellValue);
                // An empty or unconvertible key binds null, which matches no row.
                params[j] = cellValue;
            }
            SqlBuilder sql = new SqlBuilder();
            // The row index is selected as a string literal in column 0 so each result row maps
            // back to its spread row. Table and field names are concatenated from configuration,
            // while key values are bound.
            sql.append("select ").append("'" + index + "',").append(selectField
            ).append(" from ").append(tableName)
                    .append(" where ").append(where, params);

            // The separator goes before every select of a batch but its first.
            if (num > 1) {
                unionSql.append(" union all ");
            }
            unionSql.appendSqlBuilder(sql);
            // A full batch is run, and then the counter and builder start over.
            if (num == cycle) {
                setSpreadValue(spreadData, unionSql, indexValues);
                num = 0;
                unionSql = new SqlBuilder();
            }
        }
        // The last, partial batch runs once the entries run out, even when rows before the start row end the map.
        if (num > 0) {
            setSpreadValue(spreadData, unionSql, indexValues);
        }
    }

    private static List<DynamicObject> fielterIndexItems(List<DynamicObject> indexItems, List<MainDataUpateParam> updateColumns) {
        // A null list gives null. A null or empty updateColumns gives an empty list, which makes
        // the caller return. Otherwise a value field is kept only when its fieldnumber equals some
        // parameter's field.
        if (indexItems == null) {
            return null;
        }
        List<DynamicObject> objects = indexItems.stream().filter(x -> {
            if (updateColumns == null || updateColumns.isEmpty()) {
                return false;
            }
            String fieldName = x.getString("fieldnumber");

            for (MainDataUpateParam updateColumn : updateColumns) {
                String updateField = updateColumn.getField();
                if (StringUtils.equals(fieldName, updateField)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        return objects;
    }

    /**
     * 类型数据转换
     *
     * @param fieldType
     * @param value
     * @return
     */
    public static Object coverDataToFieldType(String fieldType, Object value) {
        // BIGINT and DECIMAL become BigDecimal through the value's string form: 12 becomes 12,
        // while "abc" throws and becomes null. NVARCHAR becomes its string form. DATETIME passes
        // only a Date. Any other type yields null.
        if (value == null) {
            return null;
        }
        try {
            if (FieldType.BIGINT.getValue().equals(fieldType) || FieldType.DECIMAL.getValue().equals(fieldType)) {
                if (value instanceof BigDecimal) {
                    return value;
                }
                return new BigDecimal(String.valueOf(value));
            } else if (FieldType.NVARCHAR.getValue().equals(fieldType)) {
                if (value instanceof String) {
                    return value;
                }
                return String.valueOf(value);
            } else if (FieldType.DATETIME.getValue().equals(fieldType)) {
                if (!(value instanceof Date)) {
                    return null;
                }
                return value;
            }
        } catch (Exception e) {
            //解析异常，需要用null填充
            return null;
        }

        return null;
    }

    /**
     * @param spreadData
     * @param sql
     * @param indexValues 只用于获取列idx
     */
    private static void setSpreadValue(Map<String, Object> spreadData, SqlBuilder sql, List<DynamicObject> indexValues) {
        // Column 0 of each result is the row index; columns 1 to n go, in order, to the cells of
        // indexValues. A missing cell map is created, and an existing one keeps its other keys
        // with only "value" replaced. When a key matches several database rows, the last one read
        // wins. Result rows whose index is not in spreadData are ignored.
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, CommonConsts.ROUTE_PHM, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                int columnSize = indexValues.size() + 1;
                String rowIndex = row.getString(0);
                Map<String, Object> dataRow = (Map<String, Object>) spreadData.get(rowIndex);
                if (dataRow == null) {
                    continue;
                }
                for (int i = 1; i < columnSize; i++) {
                    DynamicObject indexVal = indexValues.get(i - 1);
                    int colIndx = indexVal.getInt("cellcol");
                    Object columnValue = row.get(i);

                    Map<String, Object> cell = (Map<String, Object>) dataRow.computeIfAbsent(colIndx + "", x -> {
                        return new HashMap<>(2);
                    });
                    cell.put("value", columnValue);
                }
            }

        }
    }

    private static DynamicObject getDataTempHistory(Object pk, String enetityName) {
        // Only id and spreadjson_tag are read from the given entity, matched on id.
        StringJoiner selectField = new StringJoiner(",");
        selectField.add("id").add("spreadjson_tag");
        QFilter filter = new QFilter("id", "=", pk);
        return QueryServiceHelper.queryOne(enetityName, selectField.toString(), new QFilter[]{filter});
    }

    private static DynamicObject getDataTemp(Object pk) {
        // Reads the template classification, field configuration id and real row and column from
        // phm_billtemp by id.
        StringJoiner selectField = new StringJoiner(",");
        selectField.add("tempclassify").add("tempconf").add("realrow").add("realcol");
        QFilter filter = new QFilter("id", "=", pk);
        return QueryServiceHelper.queryOne("phm_billtemp", selectField.toString(), new QFilter[]{filter});
    }

    /**
     * 更新入模更新状态
     *
     * @param upateParams
     */
    public static void updateProcessDiff(List<MainDataUpateParam> upateParams) {
        // For the rows of t_phm_process_updatediff whose fid is one of the parameters' ids,
        // flatest is set to "1" and fmodifydate to the current time, with both values bound as
        // placeholders.
        if (upateParams == null || upateParams.isEmpty()) {
            return;
        }
        List<Object> list = upateParams.stream().map(MainDataUpateParam::getId).collect(Collectors.toList());

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("UPDATE t_phm_process_updatediff  SET flatest = ? , fmodifydate = ? where ", new Object[]{"1", new Date()});

        sqlBuilder.appendIn(" fid", list);

        DB.execute(CommonConsts.ROUTE_PHM, sqlBuilder);
    }
}
