/*
 * Keeps a per-process registry of message queue definitions and their consumers, keyed by
 * region-qualified queue names that may carry a debug tag. add stores a definition and can start
 * its one consumer, and get looks it up by the same name rule. destroy removes the consumer,
 * deletes the queue on the broker and drops the definition. Both maps are static and shared, and
 * changes to them lock on QueueManager.class.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.ConfigurationUtil;

public class KDCloudQMDelegate {

	private static final int DEFAULT_CONSUMER_CONCURRENCY = 1;
	/**
	 * Logs under the QueueManager class name rather than this class's own.
	 */
	private static final Log logger = LogFactory.getLog(QueueManager.class);

	private static ConcurrentHashMap<String, QueueDef> queueDefs = new ConcurrentHashMap<String, QueueDef>();
	/**
	 * Read once when the class loads; when it is set, every queue name built here gets it as an
	 * extra dot suffix.
	 */
	private static String queueTag = System.getProperty("mq.debug.queue.tag");
	/**
	 * Values are RabbitConsumer instances, or reflectively created fake consumers in lightweight
	 * deployments. Keys are the region followed directly by the real queue name.
	 */
	private static Map<String, Object> consumers;

	static {
		// Only non-lightweight deployments get the monitor, because each tick casts every value to
		// RabbitConsumer. The named Timer constructor starts a non-daemon thread, which first runs
		// five minutes after class load and then every minute.
		if (!Instance.isLightWeightDeploy()) {
			Timer timer = new Timer("MQConsumerChannelMonitor - MMC");
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						// If closing a channel fails, the exception thrown below ends forEach for
						// this tick, so consumers later in the map are not checked until the next
						// tick.
						consumers.forEach((k, v) -> {
							RabbitConsumer consumer = (RabbitConsumer) v;
							Channel channel = consumer.getChannel();
							// While the instance is paused, open channels are closed on every tick.
							// Once the pause ends, a closed channel is replaced and the consumer
							// is restarted.
							if (Instance.isPausedServiceByMonitor()) {
								try {
									if (channel.isOpen()) {
										channel.close();
									}
								} catch (Exception e1) {
									logger.error("consumer mqchannel error ", e1);
									throw new KDBizException(e1, new ErrorCode("", "consumer mqchannel error ：%s"),
											e1.getMessage());
								}
							} else {
								if (!channel.isOpen()) {
									logger.warn("mqchannel is closed," + "queue is " + k + ",");
									consumer.setChannel(ChannelFactory.getChannel(consumer.getRegion()));
									consumer.start();
								}
							}
						});

					} catch (Exception e) {
						// Logged only: an exception that escaped run() would cancel the
						// java.util.Timer, and the next tick tries again.
						logger.error("consumer mqchannel error ", e);
					}
				}
			}, 5 * 60 * 1000L, 60 * 1000L);
		}
		// The map is assigned after the timer is scheduled, and the five-minute initial delay
		// leaves time for this assignment before run first reads the field.
		consumers = new ConcurrentHashMap<String, Object>();
	}

	/**
	 * Example: region "r" and name "q" give "r.q", or "r.q.dev" when the tag is "dev".
	 */
	private static String getRealQueueName(String region, String queueDefName) {
		return region + "." + (queueTag == null ? queueDefName : queueDefName + "." + queueTag);
	}

	/**
	 * The definition is stored even when no consumer starts. Consumer creation is skipped when
	 * initConsumer is false or mq.consumer.register is "false". Adding the same name again
	 * replaces the definition but keeps any existing consumer.
	 */
	public static void add(String region, QueueDef queueDef, boolean initConsumer) {
		String queueName = getRealQueueName(region, queueDef.getName());
		queueDefs.put(queueName, queueDef);

		boolean disable = "false".equals(System.getProperty("mq.consumer.register"));
		if (!disable && initConsumer) {
			initQueueConsumers(region, queueName, queueDef);
		}
	}

	public static QueueDef get(String region, String queueDefName) {
		return queueDefs.get(getRealQueueName(region, queueDefName));
	}

	private static void initQueueConsumers(String region, String queueName, QueueDef queueDef) {
		// This local list shadows the static consumers map.
		List<ConsumerDef> consumers = queueDef.getConsumers();
		if (consumers == null || consumers.isEmpty()) {
			logger.error("mq.usage config consumers is empty for " + region + "/" + queueDef.getName());
			return;
		}
		ConsumerDef consumer = consumers.get(0);
		initConsumer(region, queueName, queueDef, consumer);
		for (int i = 1; i < consumers.size(); i++) {
			logger.warn("mq.usage consumer " + consumers.get(i).getClassName() + " ignored. only one cunsumer allowed.");
		}
	}

	private static void initConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef) {

		String clazz = consumerDef.getClassName();
		int concurrency = consumerDef.getConcurrency();
		// A concurrency of -1 falls back to mq.consumer.concurrency, which defaults to 1.
		if (concurrency == -1) { // not set in queue
			concurrency = ConfigurationUtil.getInteger("mq.consumer.concurrency", DEFAULT_CONSUMER_CONCURRENCY);
		}
		// The key joins the region and the real queue name with no separator, so "r" and "r.q"
		// give "rr.q"; destroy builds the same string.
		String key = region + queueName;
		// The unlocked check avoids locking for queues that already have a consumer, and the
		// repeat check inside the lock stops two threads from both creating one.
		if (consumers.containsKey(key)) {
			return;
		}
		synchronized (QueueManager.class) {
			if (consumers.containsKey(key)) {
				return;
			}
			try {
				// The configured class needs an accessible no-argument constructor and must
				// implement MessageConsumer.
				MessageConsumer mc = (MessageConsumer) (Class.forName(clazz).newInstance());
				if (Instance.isLightWeightDeploy()) {
					// The fake consumer class is resolved by name at run time, so its constructor
					// must match this parameter list exactly.
					Constructor con = Class.forName("kd.bos.fake.mq.RabbitConsumerFake").getConstructor(String.class,
							String.class, boolean.class, int.class, MessageConsumer.class, int.class);
					Object consumer = con.newInstance(region, queueName, consumerDef.isAutoAck(), concurrency, mc,
							queueDef.getMaxQueueLength());
					consumers.put(key, consumer);
				} else {
					Channel channel = ChannelFactory.getChannel(region);
					RabbitConsumer consumer = new RabbitConsumer(region, queueName, consumerDef.isAutoAck(), concurrency,
							mc, queueDef.getMaxQueueLength(), channel);
					consumers.put(key, consumer);
					consumer.start();
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
					| SecurityException | IllegalArgumentException | InvocationTargetException e) {
				throw new KDException(e, BosErrorCode.mqException, "Can't init consumer by class " + clazz);
			}
		}
	}

	public static void destroy(String region, QueueDef queueDef) {
		// In lightweight deployments nothing is removed, including the stored definition.
		if (Instance.isLightWeightDeploy()) {
			return;
		}
		String key = region + getRealQueueName(region, queueDef.getName());
		if (!consumers.containsKey(key)) {
			return;
		}
		synchronized (QueueManager.class) {
			if (!consumers.containsKey(key)) {
				return;
			}
			consumers.remove(key);
			try {
				// The channel adds the region; the queue tag is part of the name, as in add.
				ChannelFactory.getChannel(region).queueDelete(queueTag == null ? queueDef.getName() : queueDef.getName() + "." + queueTag);
			} catch (IOException e) {
				e.printStackTrace();
				throw new KDBizException(e,
						new ErrorCode("",
								ResManager.loadKDString("移除队列异常：%s", "KDCloudQMDelegate_0", "mmc-phm-mservice")),
						e.getMessage());
			}
		}

		// The definition map is keyed by the real queue name alone, without the region prefix used
		// for consumer keys.
		key = getRealQueueName(region, queueDef.getName());
		if (!queueDefs.containsKey(key)) {
			return;
		}
		synchronized (QueueManager.class) {
			if (!queueDefs.containsKey(key)) {
				return;
			}
			queueDefs.remove(key);
		}
	}
}
