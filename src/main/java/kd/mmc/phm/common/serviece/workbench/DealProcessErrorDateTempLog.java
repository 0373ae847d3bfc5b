/*
 * Resolves an error log for a data template resource. It reloads each node resource that matches
 * the log's node and template, refreshes that resource's data from the data tables its template
 * reads, and then deletes the log row. The stored request context is copied onto the current
 * thread first, so the loads, updates and delete run under the caller's context. updateByDataTable
 * is also called by AutoSubmitUtil after it creates a new resource.
 */
package kd.mmc.phm.common.serviece.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.serviece.workbench.impl.IDealPorcessErrorLog;
import kd.mmc.phm.common.util.process.ProcessHistoryUtil;
import kd.mmc.phm.mservice.process.ProcessResourceDataTableUpdate;

/**
 * 数据模板资源的流程异常处理：按数据表重新取数刷新节点的数据模板资源，并移除该异常日志
 */
public class DealProcessErrorDateTempLog implements IDealPorcessErrorLog {

	/**
	 * Fields loaded for a resource; updateByDataTable needs resource_number, and AutoSubmitUtil
	 * reuses this list when it reloads a resource it has just created.
	 */
	public static final String RESOURCE_FIELDS = "id,resource_type,resource_number,resource_datatype,resource_data";

	private final DynamicObject errorLog;
	private final RequestContext requestContext;

	public DealProcessErrorDateTempLog(DynamicObject processHistory, DynamicObject errorLog, RequestContext requestContext) {
		this.errorLog = errorLog;
		this.requestContext = requestContext;
	}

	@Override
	public void dealError() {
		RequestContext.copyAndSet(requestContext);
		QFilter filter = new QFilter("entry_node", "=", errorLog.getLong("node"));
		// The log's resource value is the template id, so it is compared with resource_number.
		filter.and("resource_number", "=", errorLog.getLong("resource"));
		for (DynamicObject resource : BusinessDataServiceHelper.load("phm_process_resources", RESOURCE_FIELDS, filter.toArray())) {
			updateByDataTable(resource);
		}
		// Runs only after the loop, so if a refresh throws, the log stays in place for another
		// attempt.
		DeleteServiceHelper.delete("phm_process_errorlog", new QFilter("id", "=", errorLog.getLong("id")).toArray());
	}

	/**
	 * 按数据模板中来源于数据表的全部字段刷新资源的固化数据
	 */
	public static void updateByDataTable(DynamicObject resource) {
		// resource_number is a reference to the template; its id selects the template's field
		// settings.
		long tempId = resource.getDynamicObject("resource_number").getLong("id");
		List<MainDataUpateParam> upateParams = new ArrayList<>();
		for (DynamicObject fieldConf : ProcessHistoryUtil.getDataTableFields(tempId)) {
			MainDataUpateParam param = new MainDataUpateParam();
			// resourceId carries the template id, not the process resource id, because the
			// resource itself is passed separately below. A template with no data-table fields
			// produces an empty list.
			param.setResourceId(tempId);
			param.setDataTable(fieldConf.getDynamicObject("datatable").getString("number"));
			param.setField(fieldConf.getString("fieldnumber"));
			upateParams.add(param);
		}
		ProcessResourceDataTableUpdate.updateReousrceDataTableData(resource, upateParams);
	}
}
