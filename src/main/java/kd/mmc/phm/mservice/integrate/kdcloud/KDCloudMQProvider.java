/*
 * Publishes calculation and control events over the "mmc" message queues. It also tracks, per
 * node, which published calculation events still await a finish reply. publishCalcEvent records
 * the event id through waitFor before publishing. response removes ids as SubCalcFinishEvents
 * arrive and wakes the waiter once a node's set is empty. wait4Response blocks until that happens.
 * Control queues named from this node's id and a context id are created by registCtrlQueue and
 * deleted by destroyCtrlQueue.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.framework.mq.IMQProvider;
import kd.mmc.phm.mservice.framework.mq.event.MQEvent;
import kd.mmc.phm.mservice.framework.mq.event.SubCalcFinishEvent;

class KDCloudMQProvider implements IMQProvider {
    // 用于等待的事件集合
    private HashMap<String, HashSet<String>> remoteEvents;


    /**
     * The map is a plain HashMap, so every access below is made while holding the map as a
     * monitor.
     */
    public KDCloudMQProvider() {
        remoteEvents = new HashMap<>();
    }

    @Override
    public void registCtrlQueue(String ctxId, Class<? extends MessageConsumer> clazz) {
        if(Instance.isLightWeightDeploy()) {
            // 轻量部署时不注册队列
            return;
        }

        List<ConsumerDef> consumers = new ArrayList<>();
        ConsumerDef consumer = new ConsumerDef();
        consumer.setClassName(clazz.getName());
        consumers.add(consumer);

        QueueDef queueDef = new QueueDef();
        queueDef.setAppid("phm");
        // The name combines this node's id with the context id, which is the same name
        // destroyCtrlQueue deletes.
        queueDef.setName(SysConsts.createCtrlQueueName(SysConsts.NODE_ID, ctxId));
        queueDef.setConsumers(consumers);

        // Registers through QueueManager directly, while publishCtrlEvent and isExist go through
        // KDCloudQMDelegate.
        QueueManager.add("mmc", queueDef, true);
    }

    @Override
    public void destroyCtrlQueue(String ctxId) {
        // Only the name is used. The queue is deleted whether or not it still has consumers or
        // messages.
        QueueDef queueDef = new QueueDef();
        queueDef.setAppid("phm");
        queueDef.setName(SysConsts.createCtrlQueueName(SysConsts.NODE_ID, ctxId));

        try {
            // 清空消费队列
            ChannelFactory.getChannel("mmc").queueDelete(queueDef.getName(), false, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("移除队列失败：%s", "KDCloudMQProvider_0", "mmc-phm-mservice")), e.getMessage());
        }
    }

    @Override
    public void publishCalcEvent(String nodeId, MQEvent event) {
        // The id is recorded before publishing. If it were recorded after, a fast reply would find
        // no entry and the id added later would never be removed.
        waitFor(nodeId, event);

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("mmc", event.getTargetQueueId());

        try {
            publisher.publish(event);
        } catch (RuntimeException e) {
            // No response comes for an event that was not published, so it is no longer waited for.
            response(new SubCalcFinishEvent(event));
            throw e;
        }finally {
            publisher.close();
        }
    }

    @Override
    public void publishCtrlEvent(MQEvent event) {
        // For example, dispatch node n1 and environment e1 give kd.mmc.phm.phm_ctrl_queue.n1.e1.
        // The queue is declared only when the delegate does not already have it.
        String queueName = buildCtrlQueueName(event);
        if (KDCloudQMDelegate.get("mmc", queueName) == null) {
            QueueDef queueDef = new QueueDef();
            queueDef.setAppid("phm");
            queueDef.setName(queueName);
            KDCloudQMDelegate.add("mmc", queueDef, false);
        }

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("mmc", queueName);
        try {
            publisher.publish(event);
        }finally {
            publisher.close();
        }
    }

    @Override
    public void wait4Response(String nodeId) {
        // 获取事件集合
        HashSet<String> nodeRemoteEvents;
        synchronized (remoteEvents) {
            nodeRemoteEvents = remoteEvents.get(nodeId);
            // Returns at once if no events were recorded for the node, or if all of them have
            // already been answered.
            if (nodeRemoteEvents == null || nodeRemoteEvents.isEmpty()) {
                return;
            }
        }

        // 等待所有事件结束
        synchronized (nodeRemoteEvents) {
            try {
                // The condition is checked again after every wake-up, so a spurious wake cannot
                // end the wait while ids remain.
                while (nodeRemoteEvents != null && !nodeRemoteEvents.isEmpty()) {
                    // wait releases the set's monitor, which lets response take it and remove ids.
                    nodeRemoteEvents.wait();
                }
            } catch (InterruptedException e) {
                throw new KDBizException(e, SysConsts.Errors.WAIT_FAILED, e.getMessage());
            }
        }
    }

    @Override
    public void response(SubCalcFinishEvent event) {
        // Ids are keyed by the finished event's calculator id, which has to match the nodeId that
        // was passed to waitFor.
        String calculatorId = event.getCalculatorId();
        HashSet<String> nodeRemoteEvents;
        synchronized (remoteEvents) {
            // Replies for a node that was never registered are ignored.
            if (!remoteEvents.containsKey(calculatorId)) {
                return;
            }

            nodeRemoteEvents = remoteEvents.get(calculatorId);
            // 移除当前事件
            synchronized (nodeRemoteEvents) {
                // Removing an id that is unknown or already removed changes nothing.
                nodeRemoteEvents.remove(event.getEventId());

                if(!nodeRemoteEvents.isEmpty()) {
                    // 等待集合不为空，继续等待
                    return;
                }
            }
        }

        // notify wakes only one thread waiting on this set. The emptied set stays in the map and
        // is reused by the next waitFor for this node.
        synchronized (nodeRemoteEvents) {
            // 唤醒等待线程
            nodeRemoteEvents.notify();
        }
    }

    @Override
    public void waitFor(String nodeId, MQEvent... events) {
        // 获取当前节点的事件集和，如果没有则创建
        HashSet<String> nodeRemoteEvents;
        synchronized (remoteEvents) {
            nodeRemoteEvents = remoteEvents.get(nodeId);
            // A node's set is created on first use and is kept afterwards.
            if(nodeRemoteEvents == null) {
                nodeRemoteEvents = new HashSet<>();
                remoteEvents.put(nodeId, nodeRemoteEvents);
            }
        }

        // 合并当前事件集合
        synchronized (nodeRemoteEvents) {
            // Ids are held in a set, so registering the same event twice needs only one reply to
            // clear it.
            for (MQEvent event : events) {
                nodeRemoteEvents.add(event.getEventId());
            }
        }
    }

    @Override
    public boolean isExist(String queueDefName) {
        if(Instance.isLightWeightDeploy()) {
            // 轻量部署时视为不存在
            return false;
        }

        QueueDef qd = KDCloudQMDelegate.get("mmc", queueDefName);
        return qd != null;
    }

    /**
     * Control event queues are per dispatch node and environment, unlike the per-context names
     * from SysConsts used by registCtrlQueue.
     */
    private String buildCtrlQueueName(MQEvent event) {
        return "kd.mmc.phm.phm_ctrl_queue"
                +"."+ event.getDispatchNodeId()
                +"."+ event.getEnvId();
    }
}
