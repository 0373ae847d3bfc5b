/*
 * Runs business models whose eigenvalue component divides an outside program's answer by the
 * constant 2, with the outside program played by a queue consumer in this class. start seeds a
 * model and its component, stores the answer the program should give, and starts the calculation.
 * calc then waits for the model to finish, takes a snapshot, reads its runtime results and stops
 * the model. The program and the tests share ANSWERS, keyed by env id, which equals the model id
 * as a string. Other tests stop a model that is still waiting, refresh through the control queue,
 * lock the env's mutex, and use the queue delegate.
 */
package kd.mmc.phm.mservice.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.sql.Time;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.util.PHMServiceUtils;
import kd.mmc.phm.mservice.TestHost;
import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.framework.mq.event.MQEvent;
import kd.mmc.phm.mservice.framework.mq.event.RefreshEvent;
import kd.mmc.phm.mservice.framework.mq.event.SubCalcFinishEvent;
import kd.mmc.phm.mservice.framework.mutex.IMutexProvider;
import kd.mmc.phm.mservice.framework.runner.CalcManager;
import kd.mmc.phm.mservice.integrate.kdcloud.KDCloudQMDelegate;
import kd.mmc.phm.mservice.model.calculator.impl.IntegrateCalculator;

public class IntegrateMQTest {
	/**
	 * The queue the outside calculator publishes to and that OutsideProgram, added in boot,
	 * listens on.
	 */
	private static final String QUEUE = "outside_program.calc_queue";
	/** The outside program's answer, by env id. */
	private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
	/** Model: root n1 = Division(n2 outside, n3 const 2). */
	private static final String CAL = "{valuetype:'cal',storevalue_tag:\"<node id='n1'><node id='n2'/><node id='n3'/></node>\","
			+ "value_tag:\"{n1:{type:'A',model:8001},n2:{type:'A',model:8002},n3:{type:'B',setway:'eigen',eigen:'2',isint:true,isflot:false}}\"}";

	/** The outside program's calculator, naming its target queue. */
	public static class OutsideProgramCalculator extends IntegrateCalculator {
		/**
		 * Binds the calculator to QUEUE so its requests reach OutsideProgram.
		 */
		public OutsideProgramCalculator(String id) {
			super(id, QUEUE);
		}
	}

	/** The outside program: leaves the answer in the env's cache and tells the env's control queue; an empty answer never comes. */
	public static class OutsideProgram implements MessageConsumer {
		@Override
		public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
			MQEvent event = (MQEvent) body;
			// The env is found through CalcManager, so the calculation must still be registered
			// when the message arrives.
			IEnvProvider env = CalcManager.get(event.getEnvId());
			// The stop test starts with "" so that its calculation keeps waiting.
			if (!ANSWERS.get(event.getEnvId()).isEmpty()) {
				// The answer is cached under the event id before the finish event is published, so
				// the waiting calculation can find it once told.
				env.createCacheProvider().putData(event.getEventId(), ANSWERS.get(event.getEnvId()));
				env.createMQProvider().publishCtrlEvent(new SubCalcFinishEvent(event));
			}
			// Acked whether or not it answers, so the message is not delivered again.
			acker.ack(messageId);
		}
	}

	public static class MessageCounter implements MessageConsumer {
		/**
		 * Static, because the platform creates the consumer from its class name and the test waits
		 * on this latch after the first message.
		 */
		static final CountDownLatch GOT = new CountDownLatch(1);

		@Override
		public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
			GOT.countDown();
		}
	}

	@BeforeClass
	public static void boot() {
		// The outside program's queue is added with its consumer before any test runs, so the
		// first calculation already reaches it.
		TestHost.boot("INSERT INTO t_phm_calculationmodel (fid, fnumber, fname, fimplementclass) VALUES "
				+ "(8001, 'OUTSIDE_DIVISION', 'div', 'kd.mmc.phm.mservice.model.calculator.impl.Division'), "
				+ "(8002, 'OUTSIDE_PROGRAM', 'outside', '" + OutsideProgramCalculator.class.getName() + "')");
		KDCloudQMDelegate.add("mmc", queueDef(QUEUE, OutsideProgram.class), true);
	}

	@Test
	public void outsideAnswerFeedsTheModel() {
		// The answer JSON gives a value type and content; 10 / 2 = 5.0.
		assertEquals(5.0, ((Number) calc(8101, "{vt:'DECIMAL',cnt:'10'}").get("c8101")).doubleValue(), 0);

		// A one-column DBROWS answer of 10 and 4 is divided row by row into 5.0 and 2.0, and the
		// label Q is kept.
		Map<?, ?> dbRows = (Map<?, ?>) calc(8102, "{vt:'DBROWS',cols:['Q'],colTypes:['DECIMAL'],rows:[[10],[4]]}").get("c8102");
		assertEquals("[\"Q\"]", String.valueOf(dbRows.get("sortedColLabels")));
		List<?> rows = (List<?>) ((Map<?, ?>) dbRows.get("datas")).get("rows");
		assertEquals("5.0 2.0", ((List<?>) rows.get(0)).get(0) + " " + ((List<?>) rows.get(1)).get(0));
		// a time at noon, passed on by Division unchanged
		assertEquals(Time.valueOf("12:10:00").getTime(), ((Number) calc(8105, "{vt:'TIME',cnt:'12:10:00'}").get("c8105")).longValue());

		// A content that cannot be read as a date leaves the model in status crushed instead of
		// finished.
		start(8103, "{vt:'DATE',cnt:'not a date'}");
		waitFor(() -> "crushed".equals(PHMServiceUtils.queryLatestStatus("8103").get("status")));
		// Stopped so that the model's env does not keep running into later tests.
		PHMServiceUtils.stopCalc("8103", null);
	}

	@Test
	public void stopCalcStopsACalculationStillWaitingForItsAnswer() throws InterruptedException {
		// An empty answer means OutsideProgram never replies, so the calculation stays waiting.
		start(8104, "");
		Thread[] controller = new Thread[1];
		// Finds the thread whose stack is in wait4Response and keeps it in a one-element array,
		// because a lambda cannot assign a local; the assignment inside && always yields true and
		// only records the thread.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(e -> Arrays.toString(e.getValue()).contains("wait4Response") && (controller[0] = e.getKey()) != null));
		// stopCalc must end that waiting thread within the 5-second join.
		PHMServiceUtils.stopCalc("8104", null);
		controller[0].join(5000);
		assertFalse(controller[0].isAlive());
	}

	@Test
	public void refreshEventOnControlQueueRecalculates() {
		// Answer 4 divided by 2 gives a finished first run.
		start(8111, "{vt:'DECIMAL',cnt:'4'}");
		waitFor(() -> "finished".equals(PHMServiceUtils.queryLatestStatus("8111").get("status")));
		// the start's own snapshot is saved first, so it does not overlap the refresh
		waitFor(() -> QueryServiceHelper.exists("bizmodelsnapshot", new QFilter("resourceid", "=", "8111").toArray()));
		IEnvProvider env = CalcManager.get("8111");
		// Finish time of the first run; the refresh must produce a later one.
		long first = env.createRunner().getLatestFinishTime();
		RefreshEvent refresh = new RefreshEvent();
		refresh.setEnvId("8111");
		// A RefreshEvent on the env's control queue makes the runner calculate again.
		env.createMQProvider().publishCtrlEvent(refresh);
		waitFor(() -> env.createRunner().getLatestFinishTime() > first);
		PHMServiceUtils.stopCalc("8111", null);
	}

	@Test
	public void secondLockerWaitsForRelease() throws Exception {
		// An env registered in CalcManager without any model, used only for its mutex.
		IEnvProvider env = IntegrateFactory.createEnv("8121");
		CalcManager.regist("8121", env);
		IMutexProvider mutex = env.createMutexProvider();
		assertTrue(mutex.tryLock(true, "mutex_key", false));
		// A second try by the same provider that does not wait fails while the lock is held.
		assertFalse(mutex.tryLock(true, "mutex_key", false));

		// This try waits, as its last flag shows, so it blocks on another thread.
		CompletableFuture<Boolean> second = CompletableFuture.supplyAsync(() -> mutex.tryLock(true, "mutex_key", true));
		// The waiting locker creates a control queue named after the key; its appearance shows
		// that the second call is waiting.
		waitFor(() -> KDCloudQMDelegate.get("mmc", "kd.mmc.phm.phm_ctrl_queue.mutex_key") != null);
		assertFalse(second.isDone());
		// Releasing hands the lock to the waiter, whose call then returns true within 5 seconds.
		mutex.releaseLock("mutex_key");
		assertTrue(second.get(5, TimeUnit.SECONDS));
		// The waiter now holds the lock, so a try that does not wait fails; the lock is released
		// and the env removed so later tests do not meet them.
		assertFalse(mutex.tryLock(true, "mutex_key", false));
		mutex.releaseLock("mutex_key");
		CalcManager.remove("8121");
	}

	@Test
	public void queueDelegateAddsFindsAndDestroys() throws InterruptedException {
		QueueDef def = queueDef("counted.queue", MessageCounter.class);
		// Added for the mmc region; the true flag is passed as in boot.
		KDCloudQMDelegate.add("mmc", def, true);
		assertNotNull(KDCloudQMDelegate.get("mmc", "counted.queue"));
		MQFactory.get().createSimplePublisher("mmc", "counted.queue").publish("hello");
		assertTrue(MessageCounter.GOT.await(5, TimeUnit.SECONDS));

		// Destroying with the same definition removes the queue from the delegate's lookup.
		KDCloudQMDelegate.destroy("mmc", def);
		assertNull(KDCloudQMDelegate.get("mmc", "counted.queue"));
	}

	/**
	 * Returns the model's runtime results keyed by component id, which is "c" plus the model id.
	 */
	private static Map<String, Serializable> calc(long id, String answer) {
		start(id, answer);
		String modelId = String.valueOf(id);
		waitFor(() -> "finished".equals(PHMServiceUtils.queryLatestStatus(modelId).get("status")));
		// The snapshot key is also needed to poll the sscp status and to read the results.
		String key = PHMServiceUtils.start2CreateSnapshot(modelId, null);
		waitFor(() -> "finished".equals(PHMServiceUtils.querySnapshotStatus(modelId, key).get("sscp")));
		Map<String, Serializable> result = PHMServiceUtils.queryResRuntimeDatas(modelId, key);
		PHMServiceUtils.stopCalc(modelId, null);
		return result;
	}

	private static void start(long id, String answer) {
		ANSWERS.put(String.valueOf(id), answer);
		DBRoute route = DBRoute.of("phm");
		// Each call creates a new model row, so every test uses its own model id.
		DB.execute(route, new SqlBuilder().append("INSERT INTO t_phm_bizmodel (fid, fnumber, fname) VALUES (?, ?, ?)", id, "MODEL" + id, "outside answer"));
		DB.execute(route, new SqlBuilder().append("INSERT INTO t_phm_bizmodel_component (fid, fbizmodelid, fcomponenttype, fcomponent, fdata_tag) "
				+ "VALUES (?, ?, 'EIGENVALUE', ?, ?)", id, id, "c" + id, CAL));
		// Starts the model loaded as phm_bizmodel; callers then poll its status.
		PHMServiceUtils.startCalc(BusinessDataServiceHelper.loadSingle(id, "phm_bizmodel"));
	}

	private static QueueDef queueDef(String name, Class<? extends MessageConsumer> consumer) {
		ConsumerDef consumerDef = new ConsumerDef();
		consumerDef.setClassName(consumer.getName());
		QueueDef def = new QueueDef();
		// The definition carries appid phm, while the delegate is given the region mmc.
		def.setAppid("phm");
		def.setName(name);
		def.setConsumers(Collections.singletonList(consumerDef));
		return def;
	}

	private static void waitFor(Supplier<Boolean> done) {
		// Polls every 20 ms for up to 10 seconds, then fails with "timed out"; an interrupt is
		// rethrown unchecked because Supplier callers declare no exceptions.
		long end = System.currentTimeMillis() + 10000;
		while (!done.get()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
