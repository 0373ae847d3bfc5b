package kd.mmc.phm.mservice.framework.mq.consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
        } finally {
            // The reply goes out even after a failure, so the waiting chain does not hang.
            DynamicObject processNode = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_node"), node.getEntryId());
            processNode.set("node_status", node.getStatus());
            SaveServiceHelper.update(processNode);
            MQServiceHelper.publishControlEvent(event);
        }
        messageAcker.ack(messageId);
    }
}
