/*
 * Loads the nodes of one process history, marks the ones chosen for update as AUTO, and builds a
 * graph of CompletableFutures. In that graph each node's task publishes a calculation event and
 * blocks for its response, and it starts only after its predecessors inside the update set have
 * finished. The whole-tree overloads update every non-PREPARE node and build the chains backward
 * from tail nodes under a virtual head node. The start-node overload updates what lies below a
 * start node toward given source nodes and walks down from there. A manager is registered in
 * CalcManager under a fresh UUID before the chains are built, so the tail futures can be attached
 * to it. That manager then completes the chains on the shared pool, and EventInfo carries each
 * run's state into publish.
 */
package kd.mmc.phm.mservice.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.mservice.framework.mq.IEventManager;
import kd.mmc.phm.mservice.framework.mq.MQServiceHelper;
import kd.mmc.phm.mservice.framework.mq.event.ProcessAutoUpdateEvent;
import kd.mmc.phm.mservice.framework.mq.manager.ProcessAutoUpdateEventManager;
import kd.mmc.phm.mservice.framework.runner.CalcManager;
import kd.mmc.phm.mservice.model.process.ProcessEventNode;

/**
 * 高速流程树-自动更新-Runner
 *
 */

public class ProcessAutoUpdateRunner {

    private static final Log log = LogFactory.getLog(ProcessAutoUpdateRunner.class);
    /**
     * Prefix for the algo key of the node query, which becomes
     * "ProcessAutoUpdateRunner.getNodeInfo".
     */
    private static final String ALGO_KEY = "ProcessAutoUpdateRunner.";
    private static final long CALC_LOG_TIMEOUT = 5000L;
    private static final String LOCK_PREFIX = "mmc/phm/getCalcLog/";
    /**
     * Shared by every run of this class: each node's publish task runs on it, and it is handed to
     * the event manager's complete or completeSync.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("PHM_PROCESS_AUTOUPDATE_WORKER", 5, 32);

    /**
     * 自动更新节点
     * @param historyId 历史id
     * @param sync 是否是同步调用
     */
    public static void autoUpdate(Long historyId, List<MainDataUpateParam> upateParams, boolean sync) {
        // 查询并初始化所有节点信息
        Map<String, ProcessEventNode> nodeMap = queryNodeInfo(historyId, false);
        // An empty map means the history has no rows, or only PREPARE rows. Returning here also
        // keeps updateNodeStatus from receiving an empty IN list.
        if(nodeMap.isEmpty()) {
            log.warn("自动更新节点结束, 没有可更新的节点信息, historyId: {}", historyId);
            return;
        }
        //判断是否@同步运行，不是同步运行时放入线程池执行
        if(sync){
            // The nodes are already loaded on the caller's thread in both branches. Only chain
            // building and the completion call differ in which thread runs them.
            autoUpdate(historyId,nodeMap,upateParams,sync);
        }else {
            // The lambda captures the already-loaded nodeMap, so the one-off task does not query
            // again.
            ThreadPools.executeOnce("PhmProcessAutoUpdate", () -> autoUpdate(historyId,nodeMap,upateParams,sync), "phm");
        }
    }

    /**
     * 自动更新节点
     * @param historyId 历史id
     * @param nodeMap 节点Map
     * @param sync 是否是同步调用
     */
    public static void autoUpdate(Long historyId,Map<String, ProcessEventNode> nodeMap, List<MainDataUpateParam> upateParams, boolean sync) {
            // 找出所有的尾节点
            Map<String, ProcessEventNode> tailNodeMap = nodeMap.entrySet().stream().filter(entry -> {
                // A node counts as a tail when none of its next ids is in nodeMap. Example:
                // A->B->C with C in PREPARE; C was filtered out on load, so B is a tail.
                List<String> nextNodeIds = entry.getValue().getNextNodeIds();
                boolean isEmpty = nextNodeIds.isEmpty();
                // 直接是尾节点
                if(isEmpty) {
                    return true;
                }
                return nextNodeIds.stream().noneMatch(nodeMap::containsKey);
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // 更新节点状态为自动更新
            updateNodeStatus(historyId, nodeMap.keySet());
            // 生成事件（本次请求）的id
            String eventId = UUID.randomUUID().toString();
            // The manager and EventInfo share eventId; publish and findPreviousCompletableFuture
            // use it to find this manager again in CalcManager.
            ProcessAutoUpdateEventManager eventManager = new ProcessAutoUpdateEventManager(eventId, historyId);
            eventManager.setUpateParams(upateParams);
            // 登记当前执行的流程节点（执行的是自动更新节点）
            CalcManager.registEventManager(eventManager);
            // 定义一个异步执行的线任务链
            Map<ProcessEventNode, CompletableFuture> completableFutureMap = Maps.newHashMapWithExpectedSize(nodeMap.size());
            // 定义一个通用的开始节点
            ProcessEventNode headNode = new ProcessEventNode("head", ResManager.loadKDString("虚拟头节点", "ProcessAutoUpdateRunner_0", "mmc-phm-mservice"), "", 0L, Collections.emptyList(), Collections.emptyList());
            // 获取当前请求的上下文
            RequestContext rc = RequestContext.get();
            // The virtual head is the previous node reported for any node without a predecessor in
            // nodeMap. An empty tail map here means every published event carries an empty tail id
            // set.
            EventInfo eventInfo = new EventInfo(eventId, headNode, nodeMap.keySet(), nodeMap, Collections.emptyMap(), rc);
            // publish reads the parameters from EventInfo, not from the manager, so both need
            // them.
            eventInfo.setUpateParams(upateParams);
            //  遍历所有尾节点，对所有尾节点向上进行递归, 生成完成的Future执行链 x
            for(Map.Entry<String, ProcessEventNode> entry : tailNodeMap.entrySet()) {
                // Walking backward from each tail reaches every node that leads to a tail. The
                // shared future map means a predecessor common to several tails is built once.
                ProcessEventNode currentNode = entry.getValue();
                // 以异步的方式完成发布事件和等待事件关联的执行链
                // 发布计算事件，等待计算事件的响应：x发布计算事件,监听到计算事件，等待响应
                findPreviousCompletableFuture(currentNode, completableFutureMap, eventInfo);
            }
            // 设置执行链
            eventManager.putAllExecutionChain(completableFutureMap);
            // 等待返回结果
            if(sync){
                // Synchronous callers end in completeSync on this thread; the asynchronous variant
                // ends in complete.
                eventManager.completeSync(executorService, rc);
            }else {
                eventManager.complete(executorService, rc);
            }
    }

    /**
     * 自动更新节点
     * @param historyId 历史id
     */
    public static void autoUpdate(long historyId) {
        // 查询并初始化所有节点信息
        Map<String, ProcessEventNode> nodeMap = queryNodeInfo(historyId, false);
        // This older overload has no update parameters and always runs asynchronously. EventInfo's
        // upateParams stays null, so its events carry null parameters.
        if(nodeMap.isEmpty()) {
            log.warn("自动更新节点结束, 没有可更新的节点信息, historyId: {}", historyId);
            return;
        }
        // Same chain building as the list-taking overload, run inside a one-off task.
        ThreadPools.executeOnce("PhmProcessAutoUpdate", () -> {
            // 找出所有的尾节点
            Map<String, ProcessEventNode> tailNodeMap = nodeMap.entrySet().stream().filter(entry -> {
                List<String> nextNodeIds = entry.getValue().getNextNodeIds();
                boolean isEmpty = nextNodeIds.isEmpty();
                // 直接是尾节点
                if(isEmpty) {
                    return true;
                }
                return nextNodeIds.stream().noneMatch(nodeMap::containsKey);
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // 更新节点状态为自动更新
            updateNodeStatus(historyId, nodeMap.keySet());
            // 生成事件（本次请求）的id
            String eventId = UUID.randomUUID().toString();
            ProcessAutoUpdateEventManager eventManager = new ProcessAutoUpdateEventManager(eventId, historyId);
            // 登记当前执行的流程节点（执行的是自动更新节点）
            CalcManager.registEventManager(eventManager);
            // 定义一个异步执行的线任务链
            Map<ProcessEventNode, CompletableFuture> completableFutureMap = Maps.newHashMapWithExpectedSize(nodeMap.size());
            // 定义一个通用的开始节点
            ProcessEventNode headNode = new ProcessEventNode("head", ResManager.loadKDString("虚拟头节点", "ProcessAutoUpdateRunner_0", "mmc-phm-mservice"), "", 0L, Collections.emptyList(), Collections.emptyList());
            // 获取当前请求的上下文
            RequestContext rc = RequestContext.get();
            EventInfo eventInfo = new EventInfo(eventId, headNode, nodeMap.keySet(), nodeMap, Collections.emptyMap(), rc);
            //  遍历所有尾节点，对所有尾节点向上进行递归, 生成完成的Future执行链 x
            for(Map.Entry<String, ProcessEventNode> entry : tailNodeMap.entrySet()) {
                ProcessEventNode currentNode = entry.getValue();
                // 以异步的方式完成发布事件和等待事件关联的执行链
                // 发布计算事件，等待计算事件的响应：x发布计算事件,监听到计算事件，等待响应
                findPreviousCompletableFuture(currentNode, completableFutureMap, eventInfo);
            }
            // 设置执行链
            eventManager.putAllExecutionChain(completableFutureMap);
            // 等待返回结果
            eventManager.complete(executorService, rc);
        }, "phm");

    }

    /**
     * 自动更新
     * @param historyId 历史Id
     * @param startNodeId 开始节点Id
     * @param sourceNodeIds 修改引起的源节点Id
     * @param calculateStartNode 是否计算开始节点
     */
    public static void autoUpdate(long historyId, String startNodeId, List<String> sourceNodeIds, boolean calculateStartNode) {
        // 查询并初始化所有节点信息
        Map<String, ProcessEventNode> nodeMap = queryNodeInfo(historyId, true);
        // PREPARE nodes are loaded here (true) so nodeMap can resolve every child id during the
        // downward walks. The rest runs in a task that carries the request context.
        ThreadPools.executeOnceIncludeRequestContext("PhmProcessAutoUpdate", () -> {
            // Checked inside the task, so the node query has already run even when the inputs are
            // missing.
            if (startNodeId == null || CollectionUtils.isEmpty(sourceNodeIds)) {
                log.warn("自动更新节点失败, startNodeId: {}, sourceNodeIds: {}", startNodeId, sourceNodeIds);
                return;
            }
            // 生成所有需要更新的节点
            ProcessEventNode startNode = nodeMap.get(startNodeId);
            // 判断开始节点是否存在子节点
            List<String> targetNextNodeIds = startNode.getNextNodeIds();
            if (targetNextNodeIds.isEmpty()) {
                log.warn("自动更新节点失败: 开始节点没有孩子节点, startNode: {}", startNode);
                return;
            }
            //从startNode向下递归。
            Set<String> autoUpdateNodeIds = new HashSet<>();
            // addUpdateNodeId only ever adds children, so this is the only way the start node
            // enters the update set.
            if(calculateStartNode) {
                autoUpdateNodeIds.add(startNodeId);
            }
            for (String sourceNodeId : sourceNodeIds) {
                // Each walk collects the nodes below the start node and stops at the source.
                // Example: S->X->Y with source Y yields {X, Y}; with source X it yields {X},
                // because the walk returns on reaching X. Several sources give the union of these
                // sets.
                addUpdateNodeId(startNode, nodeMap, autoUpdateNodeIds, sourceNodeId);
            }
            // This guard also keeps the IN list of updateNodeStatus from being empty.
            if (autoUpdateNodeIds.isEmpty()) {
                log.warn("自动更新节点失败: 没有可更新的节点, sourceNodeIds: {}", sourceNodeIds);
                return;
            }
            // 生成事件（本次请求）的id
            String eventId = UUID.randomUUID().toString();
            // 生成nodeId-TailNodeIds映射
            Map<String, Set<String>> nodeId2TailNodeIds = getNodeId2TailNodeIds(nodeMap, autoUpdateNodeIds);
            // 更新节点状态为自动更新
            updateNodeStatus(historyId, autoUpdateNodeIds);
            ProcessAutoUpdateEventManager eventManager = new ProcessAutoUpdateEventManager(eventId, historyId);
            // 登记当前执行的流程节点（执行的是自动更新节点）
            CalcManager.registEventManager(eventManager);
            // 定义一个异步执行的线任务链
            Map<ProcessEventNode, CompletableFuture> completableFutureMap = Maps.newHashMapWithExpectedSize(autoUpdateNodeIds.size());
            // 获取当前请求的上下文
            RequestContext rc = RequestContext.get();
            // Here the real start node takes the virtual head's role: nodes with no predecessor in
            // the update set report it as their previous node.
            EventInfo eventInfo = new EventInfo(eventId, startNode, autoUpdateNodeIds, nodeMap, nodeId2TailNodeIds, rc);
            // If the start node is not calculated, the chain is built from each direct child of
            // the start node; a child outside the update set is not published, only passed through.
            if(calculateStartNode) {
                // With the start node in the set, recursiveCall builds its future first and then
                // descends through the set.
                recursiveCall(startNode, completableFutureMap, eventInfo);
            } else {
                // 递归构建Future 执行链
                for (String targetNextNodeId : targetNextNodeIds) {
                    recursiveCall(nodeMap.get(targetNextNodeId), completableFutureMap, eventInfo);
                }
            }
            // 设置执行链
            eventManager.putAllExecutionChain(completableFutureMap);
            // 等待返回结果
            eventManager.complete(executorService, rc);
        }, "phm");
    }

    /**
     * 递归调用，构建Future执行链
     * @param currentNode 当前节点
     * @param completableFutureMap completableFutureMap
     * @param eventInfo EventInfo
     */
    private static void recursiveCall(ProcessEventNode currentNode, Map<ProcessEventNode, CompletableFuture> completableFutureMap, EventInfo eventInfo) {
        // 根据previous节点的计算状态, 构建currentComputeCompletableFuture
        if (eventInfo.getAutoUpdateNodeIds().contains(currentNode.getId())) {
            // Only nodes in the update set are published. findPreviousCompletableFuture builds
            // this node's predecessors first and caches each future, so a node reached by several
            // paths still gets one future.
            findPreviousCompletableFuture(currentNode, completableFutureMap, eventInfo);
        }
        // 递归调用, 构建Future执行链
        Set<String> autoUpdateNodeIds = eventInfo.getAutoUpdateNodeIds();
        Map<String, ProcessEventNode> nodeMap = eventInfo.getNodeMap();
        List<String> nextNodeIds = currentNode.getNextNodeIds();
        // Descent follows only children in the update set, so a branch ends at the first child
        // outside it.
        for(String nextNodeId : nextNodeIds) {
            if (autoUpdateNodeIds.contains(nextNodeId)) {
                recursiveCall(nodeMap.get(nextNodeId), completableFutureMap, eventInfo);
            }
        }
    }

    /**
     * Returns the future that publishes currentNode after its predecessors in the update set,
     * creating and caching it on first request. Tails are also attached to the event manager.
     */
    private static CompletableFuture findPreviousCompletableFuture(ProcessEventNode currentNode,
        Map<ProcessEventNode, CompletableFuture> completableFutureMap, EventInfo eventInfo) {
        CompletableFuture completableFuture = completableFutureMap.get(currentNode);
        if (completableFuture != null) {
            return completableFuture;
        }
        // 获取当前节点的前置节点
        List<String> previousNodeIds = currentNode.getPreviousNodeIds();
        // Keeps only predecessors inside the update set; predecessors outside it impose no
        // waiting.
        previousNodeIds.retainAll(eventInfo.getAutoUpdateNodeIds());
        // 为当前节点生成CompletableFuture
        int previousNodeIdsSize = previousNodeIds.size();
        if (previousNodeIds.isEmpty()) {
            // With no predecessor in the set the task starts at once, and EventInfo's start node
            // is reported as its previous node.
            completableFuture =
                CompletableFuture.runAsync(() -> publish(currentNode, Lists.newArrayList(eventInfo.getStartNode()), eventInfo), executorService);
        } else if (previousNodeIdsSize == 1) {
            // 只有一个前置节点
            String previousNodeId = previousNodeIds.get(0);
            ProcessEventNode processEventNode = eventInfo.getNodeMap().get(previousNodeId);
            // getOrDefault always evaluates its default, so this call runs even when a future is
            // cached. The check at the top returns the cached future, so no second chain is built.
            CompletableFuture previouseCompletableFuture = completableFutureMap.getOrDefault(processEventNode,
                findPreviousCompletableFuture(processEventNode, completableFutureMap, eventInfo));
            // thenRunAsync runs publish only after the predecessor completes normally. If the
            // predecessor fails, this future completes exceptionally without publishing.
            completableFuture = previouseCompletableFuture.thenRunAsync(() -> publish(currentNode, Lists.newArrayList(processEventNode), eventInfo),
                executorService);
        } else {
            // 有多个前置节点
            CompletableFuture[] completableFutures = new CompletableFuture[previousNodeIdsSize];
            List<ProcessEventNode> previousNodes = Lists.newArrayListWithExpectedSize(previousNodeIdsSize);
            for (int i = 0; i < previousNodeIdsSize; i++) {
                String previousNodeId = previousNodeIds.get(i);
                ProcessEventNode previousNode = eventInfo.getNodeMap().get(previousNodeId);
                previousNodes.add(previousNode);
                completableFutures[i] = completableFutureMap.getOrDefault(previousNode,
                    findPreviousCompletableFuture(previousNode, completableFutureMap, eventInfo));
            }
            completableFuture = CompletableFuture.allOf(completableFutures)
                    .thenRunAsync(() -> publish(currentNode, previousNodes, eventInfo), executorService);
        }
        // The future is stored only after all its predecessors are resolved, so the graph must be
        // acyclic: a cycle would recurse without end. The cache check at the top then makes a shared
        // predecessor (for example, A feeding both B and C) publish only once.
        completableFutureMap.put(currentNode, completableFuture);
        // 判断当前节点是否是尾节点
        List<String> nextNodeIds = currentNode.getNextNodeIds();
        // Tail is judged against the update set, not the whole tree. The cast relies on the
        // manager for this eventId being registered (by each autoUpdate) before any chain is
        // built.
        if (nextNodeIds.isEmpty() || nextNodeIds.stream().noneMatch(eventInfo.getAutoUpdateNodeIds()::contains)) {
            // A tail is a node with no child in the update set; its future is also given to the
            // manager as one of the parallel chains.
            ProcessAutoUpdateEventManager eventManager = (ProcessAutoUpdateEventManager) CalcManager.getEventManager(eventInfo.getEventId());
            eventManager.addParallelExecutionChain(currentNode, completableFuture);
        }
        return completableFuture;
    }

    private static void publish(ProcessEventNode currentNode, List<ProcessEventNode> previousNodes, EventInfo eventInfo) {
        // Runs on a pool thread, so the caller's request context is copied in before publishing
        // and waiting.
        RequestContext.copyAndSet(eventInfo.getRc());
        // 发布事件
        ProcessAutoUpdateEvent processAutoUpdateEvent = new ProcessAutoUpdateEvent();
        String eventId = eventInfo.getEventId();
        processAutoUpdateEvent.setEventId(eventId);
        // The control queue name is derived per eventId, giving each run its own queue name.
        processAutoUpdateEvent.setControlQueueName(MQServiceHelper.getRealControlQueueName("kd.mmc.phm.process.control_queue", eventId));
        processAutoUpdateEvent.setStartNode(eventInfo.getStartNode());
        processAutoUpdateEvent.setCurrentNode(currentNode);
        processAutoUpdateEvent.setPreviousNodes(previousNodes);
        // 设置尾节点id
        processAutoUpdateEvent.setTailNodeIds(eventInfo.getNodeId2TailNodeIds().getOrDefault(currentNode.getId(), Collections.emptySet()));
        // 设置需要更新的主数据信息
        processAutoUpdateEvent.setUpateParams(eventInfo.getUpateParams());
        // Publishing and then blocking in wait4Response keeps this node's future incomplete until
        // the response arrives. That is what holds back its successors.
        MQServiceHelper.publishCalcEvent(processAutoUpdateEvent); //执行开始
        IEventManager eventManager = CalcManager.getEventManager(eventId);
        // 等待响应
        eventManager.wait4Response(processAutoUpdateEvent);
    }

    /**
     * 生成 nodeId -> TailNodeIds
     * @param nodeMap nodeMap
     * @param autoUpdateNodeIds autoUpdateNodeIds
     * @return Map
     */
    private static Map<String, Set<String>> getNodeId2TailNodeIds(Map<String, ProcessEventNode> nodeMap, Set<String> autoUpdateNodeIds) {
        // Maps each node in the update set to the tails reachable below it through the set.
        // Example: A->B and A->C with no further children in the set gives A→{B,C}, B→{B} and
        // C→{C}.
        Map<String, Set<String>> node2TailNodes = new HashMap<>(16);
        Set<String> tailNodeIds = new HashSet<>();
        for (Map.Entry<String, ProcessEventNode> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            // 非待更新节点跳过
            if (!autoUpdateNodeIds.contains(nodeId)) {
                continue;
            }
            ProcessEventNode currentNode = entry.getValue();
            // One scratch set is reused: it is cleared before each node and copied into the
            // result, so entries do not share contents.
            tailNodeIds.clear();
            addTailNodeId(currentNode, nodeMap, autoUpdateNodeIds, tailNodeIds);
            node2TailNodes.put(nodeId, new HashSet<>(tailNodeIds));
        }
        return node2TailNodes;
    }

    private static void addTailNodeId(ProcessEventNode currentNode, Map<String, ProcessEventNode> nodeMap, Set<String> autoUpdateNodeIds, Set<String> tailNodeIds) {
        List<String> nextNodeIds = currentNode.getNextNodeIds();
        // 注意过滤掉待更新节点不包含的节点
        if (nextNodeIds.isEmpty() || nextNodeIds.stream().noneMatch(autoUpdateNodeIds::contains)) {
            // A node is its own tail when no child lies in the update set.
            tailNodeIds.add(currentNode.getId());
        } else {
            // 递归调用将当前节点的尾节点Id添加到尾节点Ids中
            for (String nextNodeId : nextNodeIds) {
                // Recursion passes only through children in the set, so nodes outside it neither
                // become tails nor are walked past.
                if (autoUpdateNodeIds.contains(nextNodeId)) {
                    addTailNodeId(nodeMap.get(nextNodeId), nodeMap, autoUpdateNodeIds, tailNodeIds);
                }
            }
        }
    }

    /**
     * 更新节点状态为自动更新
     * @param historyId historyId
     * @param autoUpdateNodeIds 节点id集合
     */
    private static void updateNodeStatus(long historyId, Set<String> autoUpdateNodeIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Callers pass a non-empty id set (each autoUpdate guards it), so the IN clause always
        // has at least one value.
        sqlBuilder.append("UPDATE T_PHM_PROCESS_NODE SET FSTATUS = ? WHERE FID = ? AND ", RunningState.AUTO.getValue(), historyId);
        // Sets the AUTO status for the given history, limited to the listed node ids.
        sqlBuilder.appendIn("FNODEID", autoUpdateNodeIds.toArray());
        // Runs on the ROUTE_PHM database route.
        DB.update(CommonConsts.ROUTE_PHM, sqlBuilder);
    }

    /**
     * 查询并初始化所有节点信息
     * @param historyId historyId
     * @param containPrepareNode 是否包含准备中节点
     * @return Map
     */
    private static Map<String, ProcessEventNode> queryNodeInfo(long historyId, boolean containPrepareNode) {
        Map<String, ProcessEventNode> nodeMap = new HashMap<>(16);
        // The query filters only by history id; state filtering happens in the loop so PREPARE
        // rows can be kept or dropped per caller.
        String selectFields = "id, nodeid, prenodeids, nextnodeids, node_name, node_status";
        QFilter[] filters = new QFilter[] { new QFilter("historyid", "=", historyId) };
        // try-with-resources closes the DataSet even if parsing a row throws.
        try (DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY + "getNodeInfo", "phm_process_node", selectFields, filters)) {
            for (Row row : dataSet) {
                String status = row.getString("node_status");
                // With containPrepareNode false, PREPARE nodes are left out of the map entirely,
                // so any edge pointing at them is treated as leading nowhere.
                if (!containPrepareNode && RunningState.PREPARE.getValue().equals(status)) {
                    continue;
                }
                String nodeId = row.getString("nodeid");
                String previousNodeIdStr = row.getString("prenodeids"), nextNodeIdStr = row.getString("nextnodeids"), nodeName = row.getString("node_name");
                long entryId = row.getLong("id");
                // A blank column becomes an empty list; otherwise the JSON text is parsed into a
                // List whose elements are used as node id strings.
                List<String> previousNodeIds = StringUtils.isBlank(previousNodeIdStr) ? Collections.emptyList() : SerializationUtils.fromJsonString(previousNodeIdStr, List.class), nextNodeIds = StringUtils.isBlank(nextNodeIdStr) ? Collections.emptyList() : SerializationUtils.fromJsonString(nextNodeIdStr, List.class);
                // Keyed by nodeid, so a second row with the same nodeid replaces the first.
                nodeMap.put(nodeId, new ProcessEventNode(nodeId, nodeName, status, entryId, previousNodeIds, nextNodeIds));
            }
        }
        return nodeMap;
    }

    /**
     * 递归添加待更新节点中包含的节点id
     * @param node node
     * @param nodeMap nodeMap
     * @param autoUpdateNodeIds autoUpdateNodeIds
     * @param sourceNodeId sourceNodeId
     */
    private static void addUpdateNodeId(ProcessEventNode node, Map<String, ProcessEventNode> nodeMap, Set<String> autoUpdateNodeIds, String sourceNodeId) {
        // 自身 不处理
        if(StringUtils.equals(node.getId(), sourceNodeId)) {
            // Reaching the source node ends this branch, so the source is collected by its parent
            // but its own children are not.
            return;
        }
        List<String> nextNodeIds = node.getNextNodeIds();
        // 没有孩子不处理
        if(nextNodeIds.isEmpty()) {
            return;
        }
        // 孩子开始就写到待更新节点中
        for(String nextNodeId : nextNodeIds) {
            ProcessEventNode nextNode = nodeMap.get(nextNodeId);
            // A PREPARE child is not collected but is still descended into below, so its
            // descendants can be. There is no visited set, so a shared descendant is walked once
            // per path, and the HashSet removes the duplicates.
            if (!RunningState.PREPARE.getValue().equals(nextNode.getStatus())) {
                autoUpdateNodeIds.add(nextNodeId);
            }
        }
        // Every child is descended into, whether or not it was collected, and each recursion stops
        // at the source or at a node without children.
        for(String nextNodeId : nextNodeIds) {
            addUpdateNodeId(nodeMap.get(nextNodeId), nodeMap, autoUpdateNodeIds, sourceNodeId);
        }
    }

    /**
     * Per-run state shared by every future of one chain: the event id, the start node, the update
     * set, the node map, the tail sets, the request context and the update parameters.
     */
    private static class EventInfo {

        private final String eventId;
        private final ProcessEventNode startNode;
        private final Set<String> autoUpdateNodeIds;
        private final Map<String, ProcessEventNode> nodeMap;
        private final Map<String, Set<String>> nodeId2TailNodeIds;
        private final RequestContext rc;
        /**
         * The only mutable field; only the list-taking overload sets it after construction, so it
         * is null in the other runs.
         */
        private List<MainDataUpateParam> upateParams;//需要更新的参数

        /**
         * Stores the given references as they are, so the update set and node map are the same
         * objects the calling overload built.
         */
        public EventInfo(String eventId, ProcessEventNode startNode, Set<String> autoUpdateNodeIds, Map<String, ProcessEventNode> nodeMap, Map<String, Set<String>> nodeId2TailNodeIds, RequestContext rc) {
            this.eventId = eventId;
            this.startNode = startNode;
            this.autoUpdateNodeIds = autoUpdateNodeIds;
            this.nodeMap = nodeMap;
            this.nodeId2TailNodeIds = nodeId2TailNodeIds;
            this.rc = rc;
        }

        public RequestContext getRc() {
            return rc;
        }

        public String getEventId() {
            return eventId;
        }

        public ProcessEventNode getStartNode() {
            return startNode;
        }

        public Set<String> getAutoUpdateNodeIds() {
            return autoUpdateNodeIds;
        }

        public Map<String, ProcessEventNode> getNodeMap() {
            return nodeMap;
        }

        public Map<String, Set<String>> getNodeId2TailNodeIds() {
            return nodeId2TailNodeIds;
        }

        public List<MainDataUpateParam> getUpateParams() {
            return upateParams;
        }

        public void setUpateParams(List<MainDataUpateParam> upateParams) {
            this.upateParams = upateParams;
        }
    }
}
