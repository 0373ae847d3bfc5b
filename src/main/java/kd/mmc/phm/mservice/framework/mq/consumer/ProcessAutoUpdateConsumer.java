/*
 * Handles one node of a process auto update taken from the calc queue. It loads the node's process
 * resources and refreshes the data-table data of each one. It then restores the node's status,
 * rewrites its auto-update error log and sends the event back on its control queue, where the
 * manager waiting for that node picks it up. A failure in the refresh is caught and carried in the
 * event's error message instead of thrown, so the reply still goes out.
 */
package kd.mmc.phm.mservice.framework.mq.consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;
import kd.mmc.phm.common.serviece.workbench.DealProcessErrorDateTempLog;
import kd.mmc.phm.mservice.framework.mq.MQServiceHelper;
import kd.mmc.phm.mservice.framework.mq.event.ProcessAutoUpdateEvent;
import kd.mmc.phm.mservice.model.process.ProcessEventNode;
import kd.mmc.phm.mservice.process.ProcessResourceDataTableUpdate;

/**
 * Consumer of the process calc queue: refreshes one node's resources and replies.
 */
public class ProcessAutoUpdateConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(ProcessAutoUpdateConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        ProcessAutoUpdateEvent event = (ProcessAutoUpdateEvent) body;
        ProcessEventNode node = event.getCurrentNode();
        try {
            // Resources are matched by the node's entry id. If none match, the loop is skipped and
            // only the reply steps in finally run.
            DynamicObject[] resources = BusinessDataServiceHelper.load("phm_process_resources",
                    "id, resource_type, resource_number, resource_datatype, resource_data",
                    new QFilter("entry_node", "=", node.getEntryId()).toArray());
            for (DynamicObject resource : resources) {
                if (event.getUpateParams() == null) {
                    // An update without changed fields (whole tree, or from a start node) refreshes every data-table field.
                    DealProcessErrorDateTempLog.updateByDataTable(resource);
                } else {
                    ProcessResourceDataTableUpdate.updateReousrceDataTableData(resource, event.getUpateParams());
                }
            }
        } catch (Exception e) {
            logger.error("流程节点自动更新失败", e);
            // String.valueOf turns a null exception message into the text "null". A failure
            // therefore always leaves a non-null error message, which is what saveErrorLog and the
            // manager test for.
            event.setErrorMsg(String.valueOf(e.getMessage()));
        } finally {
            // The reply goes out even after a failure, which it carries, so the waiting chain does not hang.
            restoreNodeStatus(node);
            saveErrorLog(event);
            MQServiceHelper.publishControlEvent(event);
        }
        // The ack comes after the finally block, so an exception from restoring the status, saving
        // the log or publishing skips it.
        messageAcker.ack(messageId);
    }

    /**
     * Gives the node back the status it had before the update.
     */
    public static void restoreNodeStatus(ProcessEventNode node) {
        // The node is built from its entry id without being loaded, and only node_status is set on
        // it before the update.
        DynamicObject processNode = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_node"), node.getEntryId());
        processNode.set("node_status", node.getStatus());
        SaveServiceHelper.update(processNode);
    }

    /**
     * The node keeps an auto-update error log only for its last refresh, and only if that failed.
     */
    private static void saveErrorLog(ProcessAutoUpdateEvent event) {
        long nodeEntryId = event.getCurrentNode().getEntryId();
        QFilter filter = new QFilter("node", "=", nodeEntryId);
        filter.and("errortype", "=", ProcessErrorTypeEnum.AUTO_UPDATE_ERR.getValue());
        // Deleting comes before the success check, so a successful refresh also clears an error
        // left by an earlier failed one.
        DeleteServiceHelper.delete("phm_process_errorlog", filter.toArray());
        if (event.getErrorMsg() == null) {
            return;
        }
        DynamicObject errorLog = ORM.create().newDynamicObject("phm_process_errorlog");
        // The node's history id is read by querying the node row by its entry id, so that row is
        // expected to exist.
        errorLog.set("processhistory", QueryServiceHelper.queryOne("phm_process_node", "historyid",
                new QFilter("id", "=", nodeEntryId).toArray()).getLong("historyid"));
        errorLog.set("errortype", ProcessErrorTypeEnum.AUTO_UPDATE_ERR.getValue());
        errorLog.set("node", nodeEntryId);
        errorLog.set("startnodeid", event.getStartNode().getId());
        // The tail node ids are stored as JSON text.
        errorLog.set("endnodes", SerializationUtils.toJsonString(event.getTailNodeIds()));
        errorLog.set("errormsg", event.getErrorMsg());
        SaveServiceHelper.save(new DynamicObject[] { errorLog });
    }
}
