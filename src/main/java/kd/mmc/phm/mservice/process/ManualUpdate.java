/*
 * Re-runs the failed steps of a process calculation history on request. dealProcessError groups
 * the history's error logs by error type and rejects the request with messages when there are
 * manual save or submit errors, or when waiting-resource nodes still have unclosed manual tasks.
 * Otherwise it writes a pending-group counter and starts each group's work on one shared pool:
 * auto-update nodes first, then audit and load tasks, and wait-resource creation only after the
 * audit tasks have finished. Each async group's completion callback re-installs the caller's
 * RequestContext and takes one off the counter through ProcessCalcLogService.
 */
package kd.mmc.phm.mservice.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.enums.TaskStatusEnum;
import kd.mmc.phm.common.serviece.workbench.DealProcessErrorDateTempLog;
import kd.mmc.phm.common.serviece.workbench.ProcessCalcLogService;
import kd.mmc.phm.common.serviece.workbench.impl.IDealPorcessErrorLog;
import kd.mmc.phm.common.util.process.AutoSubmitUtil;

public class ManualUpdate {

    /**
     * Shared by every async task and completion callback in this class, so audit, load and wait
     * work for all histories compete for the same threads.
     */
    private static final ExecutorService updateExecutorService = ThreadPools.newCachedExecutorService("manualUpdateThreadPool", 4, 8);

    /**
     * Returns null both when there is nothing to do and when work has started; a non-null result
     * is the list of reasons the request was refused, and in that case no work is started.
     */
    public static List<String>  dealProcessError(DynamicObject processHistory, DynamicObjectCollection errorLogs) {
        if (errorLogs == null || errorLogs.isEmpty()) {
            return null;
        }
        String number = processHistory.getString("number");
        List<String> errorMsgs = Lists.newArrayListWithCapacity(10);
        // Groups by the errortype string; Collectors.groupingBy throws NullPointerException if any
        // log maps to a null key.
        Map<Object, List<DynamicObject>> errorLogInfos = errorLogs.stream().collect(Collectors.groupingBy(item -> item.getString("errortype")));
        List<DynamicObject> manualSaveLogs = errorLogInfos.get(ProcessErrorTypeEnum.MANUAL_SAVE_ERR.getValue());
        List<DynamicObject> manualSubmitLogs = errorLogInfos.get(ProcessErrorTypeEnum.MANUAL_SUBMIT_ERR.getValue());
        // The message is only collected here; the method goes on to the wait-node check so that
        // every refusal reason is returned together.
        if ((manualSaveLogs != null && !manualSaveLogs.isEmpty()) || (manualSubmitLogs != null && !manualSubmitLogs.isEmpty())) {
            errorMsgs.add(number + ResManager.loadKDString(":手工保存异常和手工提交异常不能手工更新", "ManualUpdate_0", "mmc-phm-mservice"));
        }
        List<DynamicObject> manualAuditLogs = errorLogInfos.get(ProcessErrorTypeEnum.MANUAL_AUDIT_ERR.getValue());
        List<DynamicObject> createAuditLogs = errorLogInfos.get(ProcessErrorTypeEnum.AUTO_AUDIT_ERR.getValue());
        List<DynamicObject> autoCreateAuditLogs = null;
        List<DynamicObject> cycleCreateAuditLogs = null;
        List<DynamicObject> waitCreateAuditLogs = null;
        List<DynamicObject> loadErrorLogs = errorLogInfos.get(ProcessErrorTypeEnum.AUTO_LOAD_ERR.getValue());
        if (createAuditLogs != null && !createAuditLogs.isEmpty()) {
            // Create-audit logs are split again by dealtype; only the auto, cycle and wait
            // subgroups are used, so logs with any other dealtype are dropped.
            Map<Object, List<DynamicObject>> autoCreateAuditMapLogs = createAuditLogs.stream().collect(Collectors.groupingBy(item -> item.getString("dealtype")));
            autoCreateAuditLogs = autoCreateAuditMapLogs.get(DealTypeEnum.AUTO.getName());
            cycleCreateAuditLogs = autoCreateAuditMapLogs.get(DealTypeEnum.CYCLE.getName());
            waitCreateAuditLogs = autoCreateAuditMapLogs.get(DealTypeEnum.WAIT.getName());
        }
        if (!CollectionUtils.isEmpty(waitCreateAuditLogs)) {
            List<String> errors = validatorWaitResource(processHistory, waitCreateAuditLogs);
            if (!CollectionUtils.isEmpty(errors)) {
                errorMsgs.addAll(errors);
            }
        }
        // Returning here, before the counter is written, means a refused request leaves the
        // history's manual-update status unchanged.
        if (!CollectionUtils.isEmpty(errorMsgs)) {
            return errorMsgs;
        }
        List<DynamicObject> autoUpdateLogs = errorLogInfos.get(ProcessErrorTypeEnum.AUTO_UPDATE_ERR.getValue());
        // Keyed by node id, so several failed logs for the same node are handled as one
        // auto-update run.
        Map<Object, List<DynamicObject>> autoUpeateNode = autoUpdateLogs == null ? null : autoUpdateLogs.stream().collect(Collectors.groupingBy(item -> item.getLong("node")));
        // Counts pending groups: one per failed auto-update node, one for all audit logs together,
        // one for wait logs, one for load logs. Example: two failed nodes plus auto-create, wait
        // and load logs give 2 + 1 + 1 + 1 = 5.
        int manualUpdateStatus = 0;
        if (autoUpeateNode != null && !CollectionUtils.isEmpty(autoUpeateNode)) {
            manualUpdateStatus += autoUpeateNode.size();
        }
        // Manual, auto and cycle audit logs share a single count because their futures are joined
        // and reduced once in dealProcessWaitAuditError.
        if (!CollectionUtils.isEmpty(autoCreateAuditLogs) || !CollectionUtils.isEmpty(cycleCreateAuditLogs) || !CollectionUtils.isEmpty(manualAuditLogs)) {
            manualUpdateStatus++;
        }
        if (!CollectionUtils.isEmpty(waitCreateAuditLogs)) {
            manualUpdateStatus++;
        }
        if (!CollectionUtils.isEmpty(loadErrorLogs)) {
            manualUpdateStatus++;
        }
        // Written before any work starts. Each group's async completion callback takes one off.
        ProcessCalcLogService.changeProcessManualUpdateStatus(processHistory.getLong("id"), manualUpdateStatus);
        // Called on this thread before any audit or load task is submitted.
        dealProcessAutoUpdateError(processHistory, autoUpeateNode);
        List<CompletableFuture<Void>> manualAuditFuture = dealProcessManualAuditError(processHistory, manualAuditLogs);
        List<CompletableFuture<Void>> autoAuditErrorFuture = dealProcessAutoAuditError(processHistory, autoCreateAuditLogs);
        List<CompletableFuture<Void>> cycleAuditErrorFuture = dealProcessAutoAuditError(processHistory, cycleCreateAuditLogs);
        // Load errors run on their own and issue their own decrement; they are not awaited by the
        // wait-resource step.
        dealProcessAutoLoadError(processHistory, loadErrorLogs);
        // Collects every audit future so the wait-resource step can start after all of them.
        List<CompletableFuture<Void>> allNodesFuture = Lists.newArrayListWithExpectedSize(10);
        if (!CollectionUtils.isEmpty(manualAuditFuture)) {
            allNodesFuture.addAll(manualAuditFuture);
        }
        if (!CollectionUtils.isEmpty(autoAuditErrorFuture)) {
            allNodesFuture.addAll(autoAuditErrorFuture);
        }
        if (!CollectionUtils.isEmpty(cycleAuditErrorFuture)) {
            allNodesFuture.addAll(cycleAuditErrorFuture);
        }
        // Called even when there are no wait logs, because this is where the audit group's
        // decrement is issued once its futures complete.
        dealProcessWaitAuditError(processHistory, waitCreateAuditLogs, allNodesFuture);
        return null;
    }

    /**
     * Submits one task per load log that has a handler and issues a single decrement once all of
     * them finish.
     */
    private static void dealProcessAutoLoadError(DynamicObject processHistory, List<DynamicObject> loadErrorLogs) {
        if (loadErrorLogs == null || loadErrorLogs.isEmpty()) {
            return;
        }
        List<CompletableFuture<Void>> completableFutures = Lists.newArrayListWithCapacity(loadErrorLogs.size());
        for (DynamicObject errorLog : loadErrorLogs) {
            IDealPorcessErrorLog dealPorcessErrorLog = getErrorDealType(processHistory, errorLog);
            // Only some resource types get a handler (see getErrorDealType); logs without one are
            // skipped and add no future.
            if (dealPorcessErrorLog!=null) {
                CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(dealPorcessErrorLog::dealError, updateExecutorService);
                completableFutures.add(completableFuture);
            }

        }

        // Captured on the caller's thread and re-installed inside the callback, which runs on a
        // pool thread.
        RequestContext requestContext = RequestContext.get();
        if (completableFutures != null && !completableFutures.isEmpty()) {
            // whenCompleteAsync runs whether the tasks succeeded or failed, so a failing handler
            // still takes its group off the counter.
            CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).whenCompleteAsync((result,throwable) -> {
                RequestContext.copyAndSet(requestContext);
                ProcessCalcLogService.reduceProcessManualUpdateStatus(processHistory.getLong("id"));
            }, updateExecutorService);
        }
    }

    /**
     * Orders wait-resource creation after the audit batch and issues the decrements for both
     * groups.
     */
    private static void dealProcessWaitAuditError(DynamicObject processHistory,
                                                  List<DynamicObject> waitCreateLogs,
                                                  List<CompletableFuture<Void>> allNodesFuture) {
        RequestContext requestContext = RequestContext.get();
        if (allNodesFuture != null && !allNodesFuture.isEmpty()) {
            // Waits for the earlier audit batch, including batches that failed, before creating
            // the waiting resources. Each batch takes one off the status.
            CompletableFuture.allOf(allNodesFuture.toArray(new CompletableFuture[0])).whenCompleteAsync((result,throwable) -> {
                RequestContext.copyAndSet(requestContext);
                ProcessCalcLogService.reduceProcessManualUpdateStatus(processHistory.getLong("id"));
                // Wait resources are submitted only now, inside the callback; with no wait logs
                // this returns null and only the audit decrement above is made.
                List<CompletableFuture<Void>> waitFuture1 = dealProcessAutoAuditError(processHistory, waitCreateLogs);
                if (waitFuture1 != null && !waitFuture1.isEmpty()) {
                    // The second decrement, for the wait group, comes only after every
                    // wait-resource task has completed.
                    CompletableFuture.allOf(waitFuture1.toArray(new CompletableFuture[0])).whenCompleteAsync((result1, throwable1) -> {
                        RequestContext.copyAndSet(requestContext);
                        ProcessCalcLogService.reduceProcessManualUpdateStatus(processHistory.getLong("id"));
                    }, updateExecutorService);
                }
            }, updateExecutorService);
        } else {
            // No audit futures exist, so the wait tasks start at once and only the wait group's
            // decrement is issued.
            List<CompletableFuture<Void>> waitFuture = dealProcessAutoAuditError(processHistory, waitCreateLogs);
            if (waitFuture != null && !waitFuture.isEmpty()) {
                CompletableFuture.allOf(waitFuture.toArray(new CompletableFuture[0])).whenCompleteAsync((result,throwable) -> {
                    RequestContext.copyAndSet(requestContext);
                    ProcessCalcLogService.reduceProcessManualUpdateStatus(processHistory.getLong("id"));
                }, updateExecutorService);
            }
        }
    }

    /**
     * Returns null when there are no logs, otherwise one future per log that has a handler, so the
     * list can be empty; unlike the auto-audit path, duplicate logs are not merged.
     */
    private static List<CompletableFuture<Void>> dealProcessManualAuditError(DynamicObject processHistory,
                                                                             List<DynamicObject> manualAuditLogs) {
        if (manualAuditLogs != null && !manualAuditLogs.isEmpty()) {
            List<CompletableFuture<Void>> completableFutures = Lists.newArrayListWithCapacity(manualAuditLogs.size());
            for (DynamicObject errorLog : manualAuditLogs) {
                IDealPorcessErrorLog dealPorcessErrorLog = getErrorDealType(processHistory, errorLog);
                if (dealPorcessErrorLog!=null) {
                    CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(dealPorcessErrorLog::dealError, updateExecutorService);
                    completableFutures.add(completableFuture);
                }
            }
            return completableFutures;
        }
        return null;
    }

    /**
     * 处理自动更新失败的节点
     * @param processHistory 流程计算历史
     * @param autoUpeateNode 自动更新失败的节点
     */
    public static void dealProcessAutoUpdateError(DynamicObject processHistory,  Map<Object, List<DynamicObject>> autoUpeateNode) {
        // Runs one update per failed node on the calling thread, feeding it the end nodes gathered
        // from all of that node's logs.
        if (autoUpeateNode == null || autoUpeateNode.isEmpty()) {
            return;
        }
        long historyId = processHistory.getLong("id");
        for (Map.Entry<Object, List<DynamicObject>> entry : autoUpeateNode.entrySet()) {
            List<DynamicObject> errors = entry.getValue();
            Set<String> endNodes = Sets.newHashSetWithExpectedSize(8);
            String nodeId = null;
            for (DynamicObject error : errors) {
                // The start node is taken from the first log of the group only; later logs for the
                // same node do not change it.
                if (nodeId == null) {
                    nodeId = error.getString("startnodeid");
                }
                // endnodes holds a JSON list of strings; logs without one add nothing. Example:
                // logs with ["a","b"] and ["b","c"] give the set {a, b, c}.
                String endNodesString = error.getString("endnodes");
                if (StringUtils.isEmpty(endNodesString)) {
                    continue;
                }
                List<String> logEndNodes = SerializationUtils.fromJsonStringToList(endNodesString, String.class);
                endNodes.addAll(logEndNodes);
            }
            // Built from a HashSet, so the order of source nodes passed to autoUpdate is not
            // fixed.
            List<String> sourceNodeIds = Lists.newArrayList(endNodes);
            ProcessAutoUpdateRunner.autoUpdate(historyId, nodeId, sourceNodeIds, true);
        }
    }

    /**
     * 处理自动创建资源失败的异常
     * @param processHistory 流程计算历史
     * @param autoCreateLogs 自动创建资源失败的异常列表
     */
    public static List<CompletableFuture<Void>> dealProcessAutoAuditError(DynamicObject processHistory, List<DynamicObject> autoCreateLogs) {
        // Returns null for no logs; otherwise one future per distinct history, node, resource type
        // and resource combination.
        if (autoCreateLogs == null || autoCreateLogs.isEmpty()) {
            return null;
        }
        Long processId = processHistory.getLong("flowdefine_id");
        Long historyId = processHistory.getLong("id");
        Set<String> sameError = Sets.newHashSetWithExpectedSize(autoCreateLogs.size());
        List<CompletableFuture<Void>> completableFutures = Lists.newArrayListWithCapacity(autoCreateLogs.size());
        // 异步任务中使用当前请求上下文
        RequestContext requestContext = RequestContext.get();
        for (DynamicObject errorLog : autoCreateLogs) {
            Long nodeId = errorLog.getLong("node");
            String resourceType = errorLog.getString("resourcetype");
            Long resourceId = errorLog.getLong("resource");
            StringBuilder uniqueKey = new StringBuilder();
            // The parts are joined with no separator; for history 7, node 12, type T and resource
            // 3 the key is "712T3", and a later log with the same key is skipped.
            uniqueKey.append(historyId).append(nodeId).append(resourceType).append(resourceId);
            String key = uniqueKey.toString();
            if (sameError.contains(key)) {
                continue;
            }
            sameError.add(key);
            AutoSubmitParam autoSubmitParam = new AutoSubmitParam();
            autoSubmitParam.setDealType(errorLog.getString("dealtype"));
            autoSubmitParam.setEntryNodeId(nodeId);
            autoSubmitParam.setProcessHistoryId(historyId);
            autoSubmitParam.setResourceId(resourceId);
            autoSubmitParam.setResourceType(resourceType);
            autoSubmitParam.setProcessId(processId);
            // The captured RequestContext is handed to the task explicitly because the task runs
            // on a pool thread.
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(()->{
                AutoSubmitUtil.manualUpdateAutoCreateResource(autoSubmitParam, requestContext);
            }, updateExecutorService);
            completableFutures.add(completableFuture);
        }
        return completableFutures;
    }

    /**
     * 验证所有属于等待资源类型异常节点下人工处理的资源是否都已经关闭
     * @param processHistory 流程计算历史
     * @param waitErrorLogs 节点等待异常列表
     * @return 返回可能存在的错误消息
     */
    private static List<String> validatorWaitResource(DynamicObject processHistory, List<DynamicObject> waitErrorLogs) {
        // Returns null when there are no logs or when the task query returns null; otherwise it
        // returns one message per wait log whose node is not known to be complete.
        if (CollectionUtils.isEmpty(waitErrorLogs)) {
           return null;
        }
        Set<Long> nodeIds = waitErrorLogs.stream().map(item-> item.getLong("node")).collect(Collectors.toSet());
        Map<Long, Boolean> taskComplete = selectTaskComplete(nodeIds);
        if (taskComplete == null) {
            return null;
        }
        String number = processHistory.getString("number");
        List<String> errroMsgs = Lists.newArrayListWithCapacity(nodeIds.size());
        for (DynamicObject waitLog : waitErrorLogs) {
            Long nodeId = waitLog.getLong("node");
            String errorMsg = waitLog.getString("errormsg");
            Boolean complete = taskComplete.get(nodeId);
            // A node with no manual task rows has no map entry and is reported as unfinished, like
            // a node with an open task.
            if (complete != null && complete) {
                continue;
            }
            // The node label is the third bracketed segment, and it is used only when there are at
            // least four. Example: "[a][b][c][d]" yields "c"; with exactly three segments the
            // brackets in the message stay empty.
            List<String> sts = extractMessageByRegular(errorMsg);
            StringBuilder error = new StringBuilder(number);
            error.append(ResManager.loadKDString(":节点[", "ManualUpdate_1", "mmc-phm-mservice"));
            if (sts.size() > 3) {
                error.append(sts.get(2));
            }
            error.append(ResManager.loadKDString("]手工处理的资源未关闭不能生产等待资源", "ManualUpdate_2", "mmc-phm-mservice"));
            errroMsgs.add(error.toString());
        }
        return errroMsgs;
    }

    /**
     * 查询人工任务是否完成(资源类型是人工处理，处理方式是等待资源）
     * @param nodeIds  等待资源节点id
     * @return 节点人工处理是否完成
     */
    private static Map<Long, Boolean> selectTaskComplete(Set<Long> nodeIds) {
        // Looks up the manual-dealtype tasks of the given nodes in phm_process_task and reports,
        // per node, whether all of them are closed.
        if (CollectionUtils.isEmpty(nodeIds)) {
            return null;
        }
        QFilter qFilter = new QFilter("entry_node","in", nodeIds);
        qFilter.and(new QFilter("task_dealtype", "=", DealTypeEnum.MANUAL.getName()));
        DynamicObjectCollection taskStatuss = QueryServiceHelper.query("phm_process_task", "entry_node,task_status", qFilter.toArray());
        if (taskStatuss == null) {
            return null;
        }
        Map<Long, Boolean> taskComplete = new HashMap<>(nodeIds.size());
        for (DynamicObject taskStatus : taskStatuss) {
            Long nodeId = taskStatus.getLong("entry_node");
            String taskState = taskStatus.getString("task_status");
            Boolean status = taskComplete.get(nodeId);
            // Once a node has an unclosed task it stays false, so a node is true only when every
            // one of its manual tasks is closed. Example: closed, open, closed gives true, then
            // false, and the third row is skipped.
            if (status != null && !status) {
                continue;
            }
            taskComplete.put(nodeId, StringUtils.equals(taskState, TaskStatusEnum.CLOSED.getValue()));
        }
        return taskComplete;
    }

    //此方法将提取的信息放入到一个list中。
    public static List<String> extractMessageByRegular(String msg) {
        // Each match is a "[" followed by any non-"]" characters and a "]"; the outer brackets are
        // stripped. Example: "x[ab]y[c]" gives ["ab", "c"].
        List<String> list = new ArrayList<>();
        Pattern p = Pattern.compile("(\\[[^\\]]*\\])");
        Matcher m = p.matcher(msg);
        while (m.find()) {
            list.add(m.group().substring(1, m.group().length() - 1));
        }
        return list;
    }

    /**
     * 手工立即更新处理完所有异常后调用
     * @param historyId 流程计算id
     */
    public static void manualUpdateAll(long historyId) {
        // The counter is set to 1 before the full auto update of the history is started.
        ProcessCalcLogService.changeProcessManualUpdateStatus(historyId, 1);
        ProcessAutoUpdateRunner.autoUpdate(historyId);
    }

    /**
     * Only the DATETEMP resource type gets a handler, built with the current thread's
     * RequestContext; any other type returns null, and callers skip that log.
     */
    public static IDealPorcessErrorLog getErrorDealType(DynamicObject processHistory, DynamicObject errorLog) {
        String resourceType = errorLog.getString("resourcetype");
        if (StringUtils.equals(ResourceTypeEnum.DATETEMP.getValue(), resourceType)) {
            return new DealProcessErrorDateTempLog(processHistory, errorLog, RequestContext.get());
        }
        return null;
    }

}
