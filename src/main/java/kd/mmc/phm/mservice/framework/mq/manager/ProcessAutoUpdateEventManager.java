package kd.mmc.phm.mservice.framework.mq.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.serviece.workbench.ProcessCalcLogService;
import kd.mmc.phm.mservice.framework.mq.IEventManager;
import kd.mmc.phm.mservice.framework.mq.MQServiceHelper;
import kd.mmc.phm.mservice.framework.mq.consumer.ControlConsumer;
import kd.mmc.phm.mservice.framework.mq.consumer.ProcessAutoUpdateConsumer;
import kd.mmc.phm.mservice.framework.mq.event.ProcessAutoUpdateEvent;
import kd.mmc.phm.mservice.framework.runner.CalcManager;
import kd.mmc.phm.mservice.model.process.ProcessEventNode;
import kd.mmc.phm.mservice.process.ProcessResourceDataTableUpdate;

/**
 * One process auto update: waits for the replies of its nodes and closes once every chain has ended.
 */
public class ProcessAutoUpdateEventManager implements IEventManager {
    private static final Log log = LogFactory.getLog(ProcessAutoUpdateEventManager.class);

    private final String eventId;
    private final Long historyId;
    private final String controlQueueName;
    private List<MainDataUpateParam> upateParams;
    private final Map<ProcessEventNode, CompletableFuture> chains = new ConcurrentHashMap<>();
    /**
     * Reply per node id, made by whichever of wait and reply comes first.
     */
    private final Map<String, CompletableFuture<ProcessAutoUpdateEvent>> responses = new ConcurrentHashMap<>();

    public ProcessAutoUpdateEventManager(String eventId, Long historyId) {
        this.eventId = eventId;
        this.historyId = historyId;
        this.controlQueueName = MQServiceHelper.getRealControlQueueName(MQServiceHelper.PROCESS_CONTROL_QUEUE, eventId);
        MQServiceHelper.registQueue(controlQueueName, ControlConsumer.class);
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    public void setUpateParams(List<MainDataUpateParam> upateParams) {
        this.upateParams = upateParams;
    }

    public void putAllExecutionChain(Map<ProcessEventNode, CompletableFuture> executionChains) {
        chains.putAll(executionChains);
    }

    public void addParallelExecutionChain(ProcessEventNode node, CompletableFuture chain) {
        chains.put(node, chain);
    }

    @Override
    public void wait4Response(ProcessAutoUpdateEvent event) {
        responseOf(event).join();
    }

    @Override
    public void response(ProcessAutoUpdateEvent event) {
        if (event.getErrorMsg() == null) {
            responseOf(event).complete(event);
        } else {
            responseOf(event).completeExceptionally(new KDBizException(event.getErrorMsg()));
        }
    }

    /**
     * Closes the update on a pool thread once every chain has ended; the caller does not wait.
     */
    public void complete(ExecutorService executorService, RequestContext rc) {
        whenAllDone(executorService, rc);
    }

    /**
     * Closes the update like complete, but waits for it; a failed chain is rethrown.
     */
    public void completeSync(ExecutorService executorService, RequestContext rc) {
        whenAllDone(executorService, rc).join();
    }

    private CompletableFuture<Void> whenAllDone(ExecutorService executorService, RequestContext rc) {
        return CompletableFuture.allOf(chains.values().toArray(new CompletableFuture[0])).whenCompleteAsync((r, e) -> {
            RequestContext.copyAndSet(rc);
            try {
                // The differences count as updated only when every node was.
                if (e == null) {
                    ProcessResourceDataTableUpdate.updateProcessDiff(upateParams);
                } else {
                    log.error("流程自动更新失败, eventId: " + eventId, e);
                    // The nodes after a failed one were never published: they get back the status they had.
                    chains.forEach((node, chain) -> {
                        if (chain.isCompletedExceptionally()) {
                            ProcessAutoUpdateConsumer.restoreNodeStatus(node);
                        }
                    });
                }
                // This update was one pending group of the history.
                ProcessCalcLogService.reduceProcessManualUpdateStatus(historyId);
            } finally {
                MQServiceHelper.destroyQueue(controlQueueName);
                CalcManager.removeEventManager(eventId);
            }
        }, executorService);
    }

    private CompletableFuture<ProcessAutoUpdateEvent> responseOf(ProcessAutoUpdateEvent event) {
        return responses.computeIfAbsent(event.getCurrentNode().getId(), k -> new CompletableFuture<>());
    }
}
