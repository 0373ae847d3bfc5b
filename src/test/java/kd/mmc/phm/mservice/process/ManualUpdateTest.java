/*
 * Exercises ManualUpdate against a seeded database: dealProcessError either accepts a process
 * history's error logs and starts re-running the failed work, or refuses with messages, and
 * manualUpdateAll refreshes every node's data template. The static seed runs once through
 * TestHost.boot and is shared by both tests, so each test uses its own history ids (7001 in one,
 * 7002 to 7004 in the other). The refresh work finishes after the call returns, so results are
 * read by polling the database through one. Polling stops when the history's fmanualupdatestatus
 * reaches the expected count.
 */
package kd.mmc.phm.mservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.mservice.TestHost;

public class ManualUpdateTest {
	/**
	 * A quoted SQL literal, spliced straight into INSERTs, holding a one-row sheet: cell 0 has the
	 * key "a" and cell 1 has the value 0. A refresh looks up the source row ('a', 7) and should
	 * replace the 0 with 7.
	 */
	private static final String SPREAD = "'{\"sheets\":{\"s\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"a\"},\"1\":{\"value\":0}}}}}}}'";
	/**
	 * Shared column prefix for the error-log rows, so each seeded row needs only its VALUES tuple.
	 */
	private static final String LOGS = "INSERT INTO t_phm_process_errorlog (fid, fprocesshistory, ferrortype, fdealtype, fnode, fstartnodeid, fendnodes, fresourcetype, fresource, ferrormsg) VALUES ";

	@BeforeClass
	public static void seed() {
		// Fill histories and resources are made only for x = 1, 2 and 4, so node C (entry 7013)
		// has no resource; the first test checks that one is created for it. Histories 7002 and
		// 7003 start with status 9 so the refusal test can show the status unchanged.
		TestHost.boot("CREATE TABLE t_manual_source (fkey VARCHAR(9), fval INT)", "INSERT INTO t_manual_source VALUES ('a', 7)",
				"INSERT INTO t_phm_datatable (fid, fnumber) VALUES (7020, 't_manual_source')",
				"INSERT INTO t_phm_billtemp_set (fid) VALUES (7021)",
				"INSERT INTO t_phm_billtemp_set_fieldentryentity (fentryid, fid, fseq, fdataresource, fdatatable, ffieldlogic, ffieldnumber, fstartrow, fcellcol, ffieldtype)"
						+ " VALUES (7022, 7021, 0, 'datatable', 7020, '1', 'fkey', 1, 0, 'nvarchar'), (7023, 7021, 1, 'datatable', 7020, '2', 'fval', 1, 1, 'bigint')",
				"INSERT INTO t_phm_billtemp (fid, ftempclassify, ftempconf, frealrow, fspreadjson_tag) VALUES (7030, 'single', 7021, 0, " + SPREAD + ")",
				"INSERT INTO t_phm_flow_define (fid, fnumber) VALUES (7000, 'MANUAL')",
				"INSERT INTO t_phm_process_history (fid, fnumber, fflowdefine, fmanualupdatestatus) VALUES (7001, 'MANUAL-1', 7000, 0),"
						+ " (7002, 'MANUAL-2', 7000, 9), (7003, 'MANUAL-3', 7000, 9), (7004, 'MANUAL-4', 7000, 0)",
				// A -> B -> C and D; C lacks its data-template resource
				"INSERT INTO T_PHM_PROCESS_NODE (FENTRYID, FID, FNODEID, FPRENODEIDS, FNEXTNODEIDS, FSTATUS) VALUES (7011, 7001, 'A', '', '[\"B\"]', 'done'),"
						+ " (7012, 7001, 'B', '[\"A\"]', '[\"C\"]', 'done'), (7013, 7001, 'C', '[\"B\"]', '', 'done'), (7014, 7001, 'D', '', '', 'done')",
				"INSERT INTO t_phm_filldata_history (fid, fspreadjson_tag) SELECT 7050 + x, " + SPREAD + " FROM SYSTEM_RANGE(1, 4) WHERE x <> 3",
				"INSERT INTO t_phm_process_resources (fid, fentry_node, fresource_type, fresource_number, fresource_data, fresource_datatype)"
						+ " SELECT 7040 + x, 7010 + x, 'datetemp', 7030, 7050 + x, 'phm_filldata_history' FROM SYSTEM_RANGE(1, 4) WHERE x <> 3",
				LOGS + "(7061, 7001, 'auto_update', 'auto', 7012, 'A', '[\"B\"]', 'datetemp', 7030, ''),"
						+ " (7062, 7001, 'auto_audit', 'auto', 7013, '', '', 'datetemp', 7030, ''), (7063, 7001, 'auto_load', 'auto', 7014, '', '', 'datetemp', 7030, ''),"
						+ " (7064, 7002, 'manual_save', 'manual', 7015, '', '', 'datetemp', 7030, ''),"
						+ " (7065, 7003, 'auto_audit', 'wait', 7016, '', '', 'datetemp', 7030, '[a][b][C][d]'),"
						+ " (7066, 7004, 'auto_update', 'auto', 7017, 'A', '', 'datetemp', 7030, ''), (7067, 7004, 'auto_update', 'auto', 7017, 'A', '', 'datetemp', 7030, ''),"
						+ " (7068, 7004, 'auto_update', 'auto', 7018, 'A', '', 'datetemp', 7030, ''), (7069, 7004, 'manual_audit', 'auto', 7019, '', '', 'other', 7030, ''),"
						+ " (7070, 7004, 'auto_load', 'auto', 7019, '', '', 'datetemp', 7030, ''), (7071, 7004, 'auto_audit', 'auto', 7019, '', '', 'datetemp', 7030, ''),"
						+ " (7072, 7004, 'auto_audit', 'wait', 7020, '', '', 'datetemp', 7030, '')",
				"INSERT INTO t_phm_process_task (fid, fprocesshistory, fentry_node, ftask_status, ftask_dealtype) VALUES (7090, 7003, 7016, 'closed', 'manual'),"
						+ " (7091, 7003, 7016, 'open', 'manual'), (7092, 7004, 7020, 'closed', 'manual')");
	}

	/**
	 * Loads the history entity and its error-log rows with the listed fields, then hands both to
	 * dealProcessError. The tests read null as accepted and a list of strings as refusal messages,
	 * one per history.
	 */
	private static List<String> deal(long historyId) {
		return ManualUpdate.dealProcessError(BusinessDataServiceHelper.loadSingle(historyId, "phm_process_history"),
				QueryServiceHelper.query("phm_process_errorlog", "id,errortype,dealtype,node,startnodeid,endnodes,resourcetype,resource,errormsg",
						new QFilter("processhistory", "=", historyId).toArray()));
	}

	private static long one(String sql, Object... params) {
		// Returns the first column of the first row as a long, or -1 when there is no row; COUNT
		// queries always give a row.
		return DB.query(DBRoute.of("phm"), new SqlBuilder().append(sql, params), rs -> rs.next() ? rs.getLong(1) : -1);
	}

	/** Waits until every node's spread shows the value, no node is updating and the status is 0. */
	private static void awaitRefreshed(int value) throws InterruptedException {
		// Polls every 50 ms for up to 10 s; throws AssertionError if the three checks never all
		// hold together.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// The LIKE pattern for 7 is %"value":7}%, which only a value cell set to 7 matches.
			// All four resource spreads must match, all four nodes must be back to done, and the
			// history status must be 0.
			if (one("SELECT COUNT(*) FROM t_phm_process_resources r JOIN t_phm_filldata_history f ON f.fid = r.fresource_data"
					+ " WHERE r.fentry_node BETWEEN 7011 AND 7014 AND f.fspreadjson_tag LIKE ?", "%\"value\":" + value + "}%") == 4
					&& one("SELECT COUNT(*) FROM T_PHM_PROCESS_NODE WHERE FID = 7001 AND FSTATUS = 'done'") == 4
					&& one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = 7001") == 0) {
				return;
			}
		}
		throw new AssertionError("not refreshed to " + value);
	}

	@Test
	public void dealProcessErrorRerunsFailedWorkAndManualUpdateAllRefreshesTheTree() throws InterruptedException {
		// Null means the logs were accepted; the reruns happen afterwards, so awaitRefreshed waits
		// for them.
		assertNull(deal(7001));
		awaitRefreshed(7);
		// C's resource was created submitted; the update, audit and load logs are answered
		assertEquals(1, one("SELECT COUNT(*) FROM t_phm_process_resources r JOIN t_phm_filldata_history f ON f.fid = r.fresource_data"
				+ " WHERE r.fentry_node = 7013 AND r.fresource_processhistory = 7001 AND f.fbillstatus = 'B'"));
		// Answered logs are deleted, so none remain for the history.
		assertEquals(0, one("SELECT COUNT(*) FROM t_phm_process_errorlog WHERE fprocesshistory = 7001"));

		// Changing the source to 8 and calling manualUpdateAll shows that a manual update reaches
		// every node again, not just those that failed.
		DB.execute(DBRoute.of("phm"), new SqlBuilder().append("UPDATE t_manual_source SET fval = 8"));
		ManualUpdate.manualUpdateAll(7001);
		awaitRefreshed(8);
	}

	@Test
	public void refusesOpenManualWorkAndCountsPendingGroups() throws InterruptedException {
		// 7002 holds a manual_save log, which is refused outright.
		assertEquals(Collections.singletonList("MANUAL-2:手工保存异常和手工提交异常不能手工更新"), deal(7002));
		// 7003 has an open manual task (7091) on node 7016, so the wait log cannot be produced.
		assertEquals(Collections.singletonList("MANUAL-3:节点[C]手工处理的资源未关闭不能生产等待资源"), deal(7003));
		// refused: the status was not touched
		assertEquals(9, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = 7002"));
		assertEquals(9, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = 7003"));

		// two failed auto-update nodes (one logged twice), audit, wait and load groups: 5; the last three each take one off
		// when done, the re-runs have nothing to do, so 2 stay
		assertNull(deal(7004));
		// The empty loop body only waits: it polls every 50 ms for up to 10 s until the status is
		// 2, and the assert below reports the final value.
		for (long end = System.currentTimeMillis() + 10000; one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = 7004") != 2
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
		}
		assertEquals(2, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = 7004"));
	}
}
