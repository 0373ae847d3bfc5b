/*
 * Locks a key with the platform data mutex and lets callers that fail wait for it. A message queue
 * per key carries releases across nodes, and a static map of monitors wakes waiters in the same
 * JVM. tryLock tries once. When told to wait, it registers a MutexConsumer on the key's queue and
 * then polls the mutex in waitLock. releaseLock frees the mutex, then either wakes a local waiter
 * directly or publishes a MutexEvent on the key's queue.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mutex.MutexFactory;
import kd.mmc.phm.mservice.framework.mq.consumer.MutexConsumer;
import kd.mmc.phm.mservice.framework.mq.event.MutexEvent;
import kd.mmc.phm.mservice.framework.mutex.IMutexProvider;

class KDCloudMQMutexProvider implements IMutexProvider {

    /**
     * Static, so shared by all environments in the JVM, and concurrent, since waiters and
     * releases run on many threads. Maps a key to its waiter's monitor; a second waiter for the
     * same key replaces the first entry.
     */
    private static ConcurrentHashMap<String, Object> keys = new ConcurrentHashMap<>();
    /**
     * Supplies the environment id that is put on published MutexEvents.
     */
    private KDCloudEnvProvider env;

    public KDCloudMQMutexProvider(KDCloudEnvProvider env) {
        this.env = env;
    }

	@Override
	public boolean tryLock(boolean isStrict, String mutexKey, boolean isWait) {
		if (!MutexFactory.createDataMutex().require(mutexKey, "mmc.phm", "phm_plan", "edit", isStrict)) {
            // 尝试锁失败
            if (isWait) {
                // The queue is named after the key, so every waiter and releaser of one key uses
                // the same queue.
                List<ConsumerDef> consumers = new ArrayList<>();
                ConsumerDef consumer = new ConsumerDef();
                consumer.setClassName(MutexConsumer.class.getName());
                consumers.add(consumer);

                QueueDef queueDef = new QueueDef();
                queueDef.setAppid("phm");
                queueDef.setName(getQueueName(mutexKey));
                queueDef.setConsumers(consumers);

                KDCloudQMDelegate.add("mmc", queueDef, true);

                // Returns true only after the lock is held. waitLock has no time limit and ends
                // early only by throwing when interrupted.
                return waitLock(isStrict, mutexKey);
            } else {
                return false;
            }
		} else {
            // 尝试锁成功，不需等待，返回成功
            return true;
        }
	}

	@Override
	public void releaseLock(String mutexKey) {
		// The mutex is freed before anyone is woken, so a woken waiter's next require can succeed.
		MutexFactory.createDataMutex().release(mutexKey, "phm_plan", "edit");

        // A key present in the map has a waiter in this JVM, which is woken directly. Otherwise
        // the release is published on the key's queue, and that queue is declared first if the
        // delegate does not know it.
        if (!keys.containsKey(mutexKey)) {
            MutexEvent evt = new MutexEvent();
            evt.setEnvId(env.getEnvId());
            evt.getParams().put("key", mutexKey);

            String queueName = getQueueName(mutexKey);
            if (KDCloudQMDelegate.get("mmc", queueName) == null) {
                QueueDef queueDef = new QueueDef();
                queueDef.setAppid("phm");
                queueDef.setName(queueName);
                KDCloudQMDelegate.add("mmc", queueDef, false);
            }

            MessagePublisher publisher = MQFactory.get().createSimplePublisher("mmc", queueName);
            try {
                publisher.publish(evt);
            }finally {
                publisher.close();
            }
        } else {
		    notify(mutexKey);
        }
	}

    @Override
    public void notify(String mutexKey) {
	    Object lock = keys.get(mutexKey);
	    // The waiter may have taken the lock and removed its entry since; then no one is left to wake.
	    if (lock == null) {
	        return;
	    }
	    synchronized (lock) {
	        lock.notify();
        }
    }

    /**
     * Registers a monitor for the key, then retries require. After each failed try it waits on the
     * monitor for at most 1000 ms, so a missed notification delays the waiter by about a second
     * instead of blocking it for good.
     */
    private boolean waitLock(boolean isStrict, String mutexKey) {
        Object lock = new Object();
        keys.put(mutexKey, lock);

            while (!MutexFactory.createDataMutex().require(mutexKey, "mmc.phm", "phm_plan", "edit", isStrict)) {
                synchronized (lock) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("中断异常：%s", "KDCloudMQMutexProvider_0", "mmc-phm-mservice")), e.getMessage());
                    }
                }
            }
            // The entry is removed once the lock is held, so later releases of this key go through
            // the queue again.
            keys.remove(mutexKey);
            // The key's queue is deleted even if it still has consumers or messages, which
            // discards leftover release events.
            try {
                // 清空消费队列
                ChannelFactory.getChannel("mmc").queueDelete(getQueueName(mutexKey), false, false);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("移除队列失败：%s", "KDCloudMQMutexProvider_1", "mmc-phm-mservice")), e.getMessage());
            }
    }

	/**
	 * For example, the key abc gives the queue kd.mmc.phm.phm_ctrl_queue.abc.
	 */
	private String getQueueName(String mutexKey) {
	    // 锁队列
        return "kd.mmc.phm.phm_ctrl_queue" +"."+mutexKey;
    }
}
