/*
 * Creates a process node resource during manual update when automatic creation failed, then clears
 * the matching automatic audit error. For a data template, it first saves a submitted fill record
 * copied from the template's layout and links it to the resource. It then refreshes the resource
 * from the data tables. A resource that already exists with the same node, type and id is left
 * untouched, so a repeat call only deletes the error log again.
 */
package kd.mmc.phm.common.util.process;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.serviece.workbench.DealProcessErrorDateTempLog;

/**
 * 流程节点资源自动生成并提交
 */
public class AutoSubmitUtil {

	private static final String RESOURCES = "phm_process_resources";
	private static final String FILL_HISTORY = "phm_filldata_history";

	/**
	 * 手工更新：为节点生成自动生成失败的资源（数据模板按模板生成填报记录并从数据表取数），状态为已提交，并移除对应的异常日志
	 */
	public static void manualUpdateAutoCreateResource(AutoSubmitParam param, RequestContext requestContext) {
		// Must come first, because every query and save below runs under this context.
		RequestContext.copyAndSet(requestContext);
		QFilter filter = new QFilter("entry_node", "=", param.getEntryNodeId());
		filter.and("resource_type", "=", param.getResourceType());
		filter.and("resource_number", "=", param.getResourceId());
		// Creation is skipped when the resource already exists, but the error log is still deleted
		// below.
		if (!QueryServiceHelper.exists(RESOURCES, filter.toArray())) {
			DynamicObject resource = ORM.create().newDynamicObject(RESOURCES);
			resource.set("entry_node", param.getEntryNodeId());
			resource.set("resource_type", param.getResourceType());
			resource.set("resource_number", param.getResourceId());
			resource.set("resource_processhistory", param.getProcessHistoryId());
			resource.set("resource_modifytime", new Date());
			boolean dataTemp = ResourceTypeEnum.DATETEMP.getValue().equals(param.getResourceType());
			if (dataTemp) {
				DynamicObject temp = QueryServiceHelper.queryOne("phm_billtemp", "spreadjson_tag", new QFilter("id", "=", param.getResourceId()).toArray());
				DynamicObject history = ORM.create().newDynamicObject(FILL_HISTORY);
				// The fill record starts from the template's spreadsheet layout.
				history.set("spreadjson_tag", temp.getString("spreadjson_tag"));
				// 已提交
				history.set("billstatus", "B");
				// Saved before the resource so that its generated primary key can be stored in
				// resource_data.
				SaveServiceHelper.save(new DynamicObject[] { history });
				resource.set("resource_datatype", FILL_HISTORY);
				resource.set("resource_data", history.getPkValue());
			}
			SaveServiceHelper.save(new DynamicObject[] { resource });
			if (dataTemp) {
				// Reloaded by id with RESOURCE_FIELDS, the field set that updateByDataTable reads.
				DealProcessErrorDateTempLog.updateByDataTable(BusinessDataServiceHelper.load(RESOURCES, DealProcessErrorDateTempLog.RESOURCE_FIELDS,
						new QFilter("id", "=", resource.getPkValue()).toArray())[0]);
			}
		}
		filter = new QFilter("processhistory", "=", param.getProcessHistoryId());
		filter.and("node", "=", param.getEntryNodeId());
		filter.and("resourcetype", "=", param.getResourceType());
		filter.and("resource", "=", param.getResourceId());
		// Only automatic audit errors for this history, node, resource type and resource are
		// removed; other error types stay.
		filter.and("errortype", "=", ProcessErrorTypeEnum.AUTO_AUDIT_ERR.getValue());
		DeleteServiceHelper.delete("phm_process_errorlog", filter.toArray());
	}
}
