/*
 * Refreshes stored spreadsheet data for a process node when a process-data-update message arrives.
 * For each resource attached to the node, it looks up values in database tables, writes them into
 * the matching cells of the saved spreadsheet JSON, and then records the node's new status.
 * onMessage loads the node's resources and submits one updateResourceData task per resource to a
 * shared pool. When every task has finished, it calls updateNodeStatus; when no task was started,
 * it calls updateNodeStatus directly. The message is acknowledged right after the tasks are
 * submitted, without waiting for them.
 */
package kd.mmc.phm.mservice.framework.mq.consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.enums.DataTempClassifyEnum;
import kd.mmc.phm.common.enums.DataTempDataSourceEnum;
import kd.mmc.phm.common.enums.FieldType;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.spread.SpreadPraseUtil;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.mservice.framework.mq.event.ProcessDataUpdateEvent;

public class ProcessDataTableUpateConsumer implements MessageConsumer {
  private static final Log logger = LogFactory.getLog(ProcessDataTableUpateConsumer.class);

  /**
   * This pool is static, so all messages share it and their resource tasks compete for the same
   * threads.
   */
  private static final ExecutorService executorService = ThreadPools.newCachedExecutorService(
      "PHM_PROCESS_DATATABLE_UPDATE", 2, 4);

  /**
   * Passed as the algo key when setSpreadValue opens its DataSet.
   */
  private static final String ALGO_KEY = "ProcessDataTableUpateConsumer";

  @Override
  public void onMessage(Object body, String messageId, boolean resend,
      MessageAcker messageAcker) {
    // Stays null when no resources are found or loading them throws, and the finally block uses
    // that to update the status directly.
    List<CompletableFuture> futureList = null;
    ProcessDataUpdateEvent event = (ProcessDataUpdateEvent) body;
    Long nodeId = event.getNodeId();
    String status = event.getNodeStatus();
    try {
      DynamicObject[] resources = this.queryProcessNodeResource(nodeId);
      // Returning here still runs the finally block, so the node status is written with the
      // event's parameters even when no resource exists.
      if (resources == null || resources.length == 0) {
        return;
      }
      futureList = new ArrayList<>(resources.length);
      // Captured on the consumer thread and copied into each pool thread by updateResourceData,
      // since the pool threads run these tasks outside the consumer thread.
      RequestContext rc = RequestContext.get();
      for (DynamicObject resource : resources) {
        CompletableFuture future = CompletableFuture.runAsync(() -> {
          this.updateResourceData(resource, event, rc);
        }, executorService);
        futureList.add(future);
      }
    } catch (Exception e) {
      // Failures while loading or submitting are logged and not rethrown, and any futures already
      // added are still awaited in the finally block.
      logger.error("流程数据表数据更新失败", e);
    } finally {
      if (futureList != null && !futureList.isEmpty()) {
        // whenComplete runs whether or not a task failed, so the node status is updated even when
        // some resource updates threw; then the failure is logged and the differences stay to update.
        CompletableFuture.allOf(futureList.toArray(new CompletableFuture[] {})).whenComplete((r, e) -> {
          if (e != null) {
            logger.error("流程数据表数据更新失败", e);
          }
          // After a failure, null is passed instead of the parameters, so updateProcessDiff leaves
          // the update-diff rows unmarked.
          this.updateNodeStatus(event.getProcessHistoryId(), nodeId, status, e == null ? event.getUpateParams() : null);
        });
      }else {
        this.updateNodeStatus(event.getProcessHistoryId(), nodeId, status, event.getUpateParams());
      }
    }
    messageAcker.ack(messageId);
  }

  /**
   * Silently skips a null resource, a resource without a linked resource_number, a resource that
   * is not a data-template resource, or a missing template. Any exception rolls back this
   * resource's transaction and is rethrown, which makes the task's future complete exceptionally.
   */
  private void updateResourceData(DynamicObject resource, ProcessDataUpdateEvent event, RequestContext rc) {
    if (resource == null) {
      return;
    }
    DynamicObject resourceObj = (DynamicObject) resource.get("resource_number");
    if (resourceObj == null) {
      return;
    }
    logger.error("更新数据资源%s",resourceObj.get("number"));
    RequestContext.copyAndSet(rc);
        // Each resource gets a new transaction of its own, so a failing resource rolls back only
        // its own writes and leaves the other resources' writes in place.
        try (TXHandle tx = TX.requiresNew()) {
          try {
          String resourceType = resource.getString("resource_type");
          if (!ResourceTypeEnum.DATETEMP.getValue().equals(resourceType)) { // 只处理数据模板资源
            return;
          }
          List<MainDataUpateParam> upateParams = event.getUpateParams();
          long resourceId = resourceObj.getLong("id");
          // Keeps only the parameters whose resource id equals this resource's id, grouped by data
          // table.
          Map<String, List<MainDataUpateParam>> mapParams = upateParams.stream()
              .filter(item -> item.getResourceId().longValue() == resourceId).collect(
                  Collectors.groupingBy(MainDataUpateParam::getDataTable));
          DynamicObject dateTemp = this.getDataTemp(resourceId);
          if (dateTemp == null) { // 数据模板不存在
            return;
          }
          String tempclassify = dateTemp.getString("tempclassify");
          long tempConfId = dateTemp.getLong("tempconf");
          DynamicObject tempConf =
              BusinessDataServiceHelper.loadSingleFromCache(tempConfId, "phm_billtemp_set");
          DynamicObjectCollection fieldConf = tempConf.getDynamicObjectCollection("fieldentryentity");
          if (fieldConf == null || fieldConf.isEmpty()) { // 数据模板未设置字段
            return;
          }
          // Only field rows whose data source is a data table are kept, grouped by the number of
          // the linked table, and that number is later used as the table name in the SQL.
          Map<String, List<DynamicObject>> dataTableMap =
              fieldConf.stream().filter(item -> StringUtils.equals(
                  DataTempDataSourceEnum.DATATABLE.getValue(),
                  item.getString("dataresource"))).collect(Collectors.groupingBy(
                  item -> ((DynamicObject) item.get("datatable")).getString("number")));
          DynamicObject dataTempHistoryData = (DynamicObject) resource.get("resource_data");
          Object dataTempHistoryId =
              dataTempHistoryData == null ? null : dataTempHistoryData.get("id");
          // resource_datatype names the entity that holds the history record, and the id of the
          // linked resource_data is its key, which is null when no data is linked.
          DynamicObject dataTempHistory =
              this.getDataTempHistory(dataTempHistoryId, resource.getString("resource_datatype"));
          // Only single and multi classified templates have their spreadsheet rewritten; other
          // templates go straight to the modify-time update.
          if (StringUtils.equals(tempclassify, DataTempClassifyEnum.SINGLE.getValue())
              || StringUtils.equals(tempclassify, DataTempClassifyEnum.MULTI.getValue())) {
            this.updateData(dateTemp, dataTempHistory, dataTableMap, mapParams);
          }
          // Runs even when updateData returned early because of missing history or configuration.
          updateSourceUpdate(resource);
          } catch (Exception e) {
            tx.markRollback();
            throw e;
          }
        }
  }
  private void updateSourceUpdate(DynamicObject resource) {
    // Builds a fresh object carrying only the resource id and the new modify time, instead of
    // saving the loaded resource.
    DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_resources"), resource.get("id"));
    dynamicObject.set("resource_modifytime",new Date());
    SaveServiceHelper.update(dynamicObject);
  }

  /**
   * Returns without writing anything if any argument is null. Otherwise it parses the history
   * JSON, lets updateSpreadByDataTable fill cells through dataTableObject for each table, then
   * serializes the whole spreadObject, compresses it and saves it back into spreadjson_tag.
   */
  private void updateData(DynamicObject dataTemp, DynamicObject dataTempHistory,
      Map<String, List<DynamicObject>> dataTableMap, Map<String, List<MainDataUpateParam>> mapParams) {

    if (dataTemp == null || dataTempHistory == null || dataTableMap == null || mapParams == null) {
      return;
    }
    int realRow = dataTemp.getInt("realrow");
    String spreadString = dataTempHistory.getString("spreadjson_tag");
    Map<String, Object> spreadObject = SpreadPraseUtil.getSpreadObject(spreadString);
    Map<String, Object> dataTableObject = SpreadPraseUtil.getSpreadDataTableObject(spreadObject);
    for (Map.Entry<String, List<DynamicObject>> mapEntry : dataTableMap.entrySet()) {
      List<DynamicObject> columnConfs = mapEntry.getValue();
      updateSpreadByDataTable(mapEntry.getKey(), realRow, dataTableObject, columnConfs);
    }
    String spreadJson = SerializationUtils.toJsonString(spreadObject);
    spreadString = SpreadUtils.convertCompressJson(spreadJson);
    DynamicObject dynamicObject = new DynamicObject(
        EntityMetadataCache.getDataEntityType("phm_filldata_history"), dataTempHistory.get("id"));
    dynamicObject.set("spreadjson_tag", spreadString);
    SaveServiceHelper.update(dynamicObject);
  }

  private void updateSpreadByDataTable(String tableName, Integer realRow, Map<String, Object> dataTableObject,
      List<DynamicObject> columnConfs) {
    // 拼接sql语句
    StringJoiner selectFieldJoiner = new StringJoiner(",");
    StringJoiner whereJoiner = new StringJoiner(" and ");
    // Fields with logic "1" become the WHERE keys and fields with logic "2" become the selected
    // value columns; without at least one of each, nothing is queried for this table.
    Map<String, List<DynamicObject>> logicTypes = columnConfs.stream().collect(
        Collectors.groupingBy(item -> item.getString("fieldlogic")));
    List<DynamicObject> indexItems = logicTypes.get("1");
    List<DynamicObject> indexValues = logicTypes.get("2");
    if(indexItems == null || indexItems.isEmpty() || indexValues == null || indexValues.isEmpty()) {
      return;
    }
    // The start row is the largest of realrow and the index fields' startrow values. For example,
    // a realrow of 3 with startrows of 2 and 5 gives 5, so sheet rows 3 and 4 are skipped.
    int startRow = realRow;
    for(DynamicObject indexItem:indexItems) {
      String fieldNumber = indexItem.getString("fieldnumber");
      int startrow = indexItem.getInt("startrow");
      if(startrow > startRow) {
        startRow = startrow;
      }
      // Field names go into the SQL text itself, while the key values are bound as parameters for
      // each row.
      whereJoiner.add(fieldNumber + " = ? ");
    }
    indexValues.forEach(item -> {
      String fieldNumber = item.getString("fieldnumber");
      selectFieldJoiner.add(fieldNumber);
    });
    String selectField = selectFieldJoiner.toString();
    String where = whereJoiner.toString();
    // 检索数据表
    int cycle = 20;
    int num = 0;
    SqlBuilder unionSql = new SqlBuilder();
    if(dataTableObject == null) {
      return;
    }
    Iterator<Map.Entry<String, Object>> iterator =  dataTableObject.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> row = iterator.next();
      // 读取行号
      int index = Integer.parseInt(row.getKey());
      if(index < startRow) {
        continue;
      }
      num ++;
      @SuppressWarnings("unchecked")
      Map<String, Object> rowData = (Map<String, Object>) row.getValue();
      Object[] params = new Object[indexItems.size()];
      for (int j = 0; j < indexItems.size(); j++) {
        DynamicObject field = indexItems.get(j);
        // cellcol locates the key cell in the row map, whose keys are column numbers as strings.
        int col = field.getInt("cellcol");
        String fieldType = field.getString("fieldtype"); // 字段类型
        Object cellValue = SpreadPraseUtil.getCellValue((Map<String, Object>) rowData.get(col + ""));
        cellValue = this.coverDataToFieldType(fieldType, cellValue);
        // An empty or unconvertible key binds null, which matches no row.
        params[j] = cellValue;
      }
      SqlBuilder sql = new SqlBuilder();
      // Each select returns the sheet row number as a literal in its first column so that results
      // can be matched back to rows. For example, row 7 with value field amount and key code gives
      // select '7',amount from T where code = ?.
      sql.append("select ")
          .append("'" + index + "',").append(selectField)
          .append(" from ").append(tableName).append(" where ")
          .append(where, params);
      // Only the first select of a batch has no union all before it, because num counts from 1
      // within each batch.
      if(num > 1) {
        unionSql.append(" union all ");
      }
      unionSql.appendSqlBuilder(sql);
      // 每隔 20 次 执行查询，设置数据，重置 sql 和 num
      if (num == cycle) {
        // 设置数据
        this.setSpreadValue(dataTableObject, unionSql,indexValues);
        // Resetting num and the builder starts a fresh batch, so the next select again has no
        // leading union all.
        num = 0;
        unionSql = new SqlBuilder();
      }
    }
    // The last, partial batch runs once the rows run out, even when rows before the start row end the map.
    if (num > 0) {
      this.setSpreadValue(dataTableObject, unionSql,indexValues);
    }
  }

  /**
   * Coerces a cell value to the Java type of the field type so it binds as a comparable parameter.
   * Both BIGINT and DECIMAL become BigDecimal through their string form, so "12.50" gives 12.50,
   * while "abc" throws and returns null. NVARCHAR becomes a string, DATETIME passes only Date
   * values through, and any other type gives null.
   */
  public Object coverDataToFieldType(String fieldType, Object value) {
    if (value == null) {
      return null;
    }
    try {
      if (FieldType.BIGINT.getValue().equals(fieldType)
          || FieldType.DECIMAL.getValue().equals(fieldType)) {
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
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private void setSpreadValue(Map<String, Object> dataTableObject, SqlBuilder sql,List<DynamicObject> indexValues) {
    // The DataSet is closed by try-with-resources after all of its rows are applied.
    try (DataSet ds = DB.queryDataSet(ALGO_KEY, CommonConsts.ROUTE_PHM, sql);) {
      while (ds.hasNext()) {
        Row row = ds.next();
        // Column 0 holds the row number, and columns 1 to n hold the value fields in indexValues
        // order, so column i pairs with indexValues.get(i-1). Two value fields give a columnSize
        // of 3.
        int columnSize = indexValues.size()+1;
        // 获取行号
        String rowIndex = row.getString(0);
        // If a select matches several database rows, they share one row number and each overwrites
        // the same cells, so the last row read wins.
        Map<String, Object> dataRow = (Map<String, Object>) dataTableObject.get(rowIndex);
        if(dataRow == null) {
          continue;
        }
        for (int i = 1; i < columnSize; i++) {
          DynamicObject indexVal = indexValues.get(i-1);
          int colIndx = indexVal.getInt("cellcol");
          Object columnValue = row.get(i);
          Map<String, Object> cell =  (Map<String, Object>)  dataRow.get(colIndx+"");
          // Cells that do not exist in the JSON are left out rather than created.
          if(cell != null) {
            cell.put("value", columnValue);
          }
        }
      }
    }
  }

  private DynamicObject getDataTempHistory(Object pk, String enetityName) {
    StringJoiner selectField = new StringJoiner(",");
    selectField.add("id").add("spreadjson_tag");
    QFilter filter = new QFilter("id", "=", pk);
    return QueryServiceHelper.queryOne(enetityName, selectField.toString(),
        new QFilter[] {filter});
  }

  private DynamicObject getDataTemp(Object pk) {
    StringJoiner selectField = new StringJoiner(",");
    selectField.add("tempclassify").add("tempconf").add("realrow").add("realcol");
    QFilter filter = new QFilter("id", "=", pk);
    return QueryServiceHelper.queryOne("phm_billtemp", selectField.toString(),
        new QFilter[] {filter});
  }

  /**
   * Loads every resource whose entry_node is this node, with the fields the update steps read.
   */
  private DynamicObject[] queryProcessNodeResource(Long nodeId) {
    String selectFields =
        "id,resource_type, resource_number, resource_datatype, resource_data, resource_role, resource_processhistory";
    return BusinessDataServiceHelper.load("phm_process_resources", selectFields,
        new QFilter("entry_node", "=", nodeId).toArray());
  }

  private void updateNodeStatus(Long processHistoryId, Long nodeId, String status,
      List<MainDataUpateParam> upateParams) {
    // The count is taken before this node's own status is written below, so it includes whatever
    // state this node has at that moment. The diffs are marked only when the count is exactly 1.
    int updateingNodes = this.countUpatingNodes(processHistoryId);
    if (updateingNodes == 1) {
      this.updateProcessDiff(upateParams);
    }

    DynamicObject dynamicObject = new DynamicObject(
        EntityMetadataCache.getDataEntityType("phm_process_node"), nodeId);
    dynamicObject.set("node_status", status);
    SaveServiceHelper.update(dynamicObject);
  }

  private void updateProcessDiff(List<MainDataUpateParam> upateParams) {
    if (upateParams != null && !upateParams.isEmpty()) {
      List<Object> list = upateParams.stream().map(MainDataUpateParam::getId).collect(Collectors.toList());
      SqlBuilder sqlBuilder =new SqlBuilder();
      // Sets flatest to "1" and stamps the modify date on each diff row whose fid is among the
      // parameter ids.
      sqlBuilder.append("UPDATE t_phm_process_updatediff  SET flatest = ? , fmodifydate = ? where ","1", new Date());
      sqlBuilder.appendIn(" fid",list);
      DB.execute(CommonConsts.ROUTE_PHM, sqlBuilder);
    }
  }

  // 获取流程中处于更新中的节点个数
  private int countUpatingNodes(Long processHistoryId) {
    // Counts the process nodes that have this history id and are still in the AUTO running state.
    ORM orm = ORM.create();
    QFilter qFilter = new QFilter("historyid", "=", processHistoryId);
    qFilter.and(new QFilter("node_status", "=", RunningState.AUTO.getValue()));
    return orm.count("ProcessDataUpdateValidator", "phm_process_node",
        qFilter.toArray());
  }
}
