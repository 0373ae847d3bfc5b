/*
 * Exercises automatic process updates on a shared seeded database.
 * EigenValueService.updateProcessData either refreshes a history's data templates or refuses with
 * a message. ProcessAutoUpdateRunner.autoUpdate walks a node graph, refreshing each node only
 * after its predecessors. ManualUpdate.manualUpdateAll re-runs a history whose refresh failed, and
 * coverDataToFieldType converts key cells. Results are read back through one and cell;
 * asynchronous runs are awaited by polling fmanualupdatestatus until it returns to 0, so a test
 * resets the status to 1 before a second run.
 */
package kd.mmc.phm.mservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.mmc.phm.common.util.DataTableCompareUtils;
import kd.mmc.phm.mservice.EigenValueService;
import kd.mmc.phm.mservice.TestHost;

public class ProcessAutoUpdateTest {
	@BeforeClass
	public static void boot() {
		// Each scenario uses its own history: 5100 with copies 5101 and 5102, 5103 and 5104 for
		// refusals, 5105 and 5106 for node walks, and 11100 whose data table is registered but
		// never created.
		TestHost.boot("CREATE TABLE t_process_source (fkey VARCHAR(20), fval INT)",
				"INSERT INTO t_process_source VALUES ('k1', 11), ('k2', 22), ('k3', 33)",
				"INSERT INTO t_phm_datatable (fid, fnumber) VALUES (5001, 't_process_source')",
				"INSERT INTO t_phm_billtemp_set (fid, fnumber) VALUES (5010, 'key_value_set')",
				"INSERT INTO t_phm_billtemp_set_fieldentryentity (fentryid, fid, fseq, fdataresource, fdatatable, ffieldlogic, ffieldnumber,"
						+ " fstartrow, fcellcol, ffieldtype) VALUES (5011, 5010, 0, 'datatable', 5001, '1', 'fkey', 1, 0, 'nvarchar'),"
						+ " (5012, 5010, 1, 'datatable', 5001, '2', 'fval', 1, 1, 'decimal')",
				"INSERT INTO t_phm_billtemp (fid, fnumber, ftempclassify, ftempconf, frealrow) VALUES (5020, 'single_row', 'single', 5010, 1),"
						+ " (5021, 'multi_row', 'multi', 5010, 1)",
				"INSERT INTO t_phm_filldata_history (fid, fspreadjson_tag) VALUES (5030, '" + spread("k1") + "'), (5031, '"
						+ spread("k2", "k3") + "'), (5032, '" + spread("k3") + "')",
				"INSERT INTO t_phm_flow_define (fid, fnumber) VALUES (5040, 'PROCESS'), (5041, 'UPDATING'), (5042, 'UNCHANGED')",
				"INSERT INTO t_phm_process_history (fid, fnumber, fflowdefine, fparentid, fcreatetime, fmanualupdatestatus) VALUES"
						+ " (5100, 'PROCESS-0', 5040, 0, '2024-01-01', 1), (5101, 'PROCESS-0-1', 5040, 5100, '2024-02-01', 1),"
						+ " (5102, 'PROCESS-0-2', 5040, 5100, '2024-03-01', 1), (5103, 'UPDATING-0', 5041, 0, NULL, 1),"
						+ " (5104, 'UNCHANGED-0', 5042, 0, NULL, 1), (5105, 'RUNNER', NULL, 0, NULL, 1), (5106, 'TAILS', NULL, 0, NULL, 1)",
				"INSERT INTO T_PHM_PROCESS_NODE (FENTRYID, FID, FNODEID, FPRENODEIDS, FNEXTNODEIDS, FSTATUS) VALUES"
						+ " (5200, 5100, 'A', '[]', '[\"B\",\"C\"]', 'sA'), (5201, 5100, 'B', '[\"A\"]', '[]', 'sB'),"
						+ " (5202, 5100, 'C', '[\"A\"]', '[]', 'sC'), (5203, 5102, 'D', NULL, NULL, 'sD'),"
						+ " (5204, 5103, 'updating', NULL, NULL, 'auto'),"
						+ " (5210, 5105, 'a', '[]', '[\"b\",\"c\"]', 'done'), (5211, 5105, 'b', '[\"a\"]', '[\"d\"]', 'done'),"
						+ " (5212, 5105, 'c', '[\"a\"]', '[\"d\"]', 'done'), (5213, 5105, 'd', '[\"b\",\"c\"]', '[\"e\"]', 'done'),"
						+ " (5214, 5105, 'e', '[\"d\"]', '[]', 'prepare'), (5215, 5106, 's', '[]', '[\"x\",\"p\"]', 'done'),"
						+ " (5216, 5106, 'x', '[\"s\"]', '[]', 'done'), (5217, 5106, 'p', '[\"s\"]', '[]', 'prepare')",
				"INSERT INTO t_phm_process_resources (fid, fentry_node, fresource_type, fresource_number, fresource_data, fresource_datatype)"
						+ " VALUES (5300, 5201, 'datetemp', 5020, 5030, 'phm_filldata_history'),"
						+ " (5301, 5202, 'datetemp', 5021, 5031, 'phm_filldata_history'),"
						+ " (5302, 5203, 'datetemp', 5020, 5032, 'phm_filldata_history')",
				// nodes a to e, and s, x and p, refresh the single-row template into histories 5240 + x; s's template is gone
				"INSERT INTO t_phm_filldata_history (fid, fspreadjson_tag) SELECT 5240 + x, '" + spread("k1") + "' FROM SYSTEM_RANGE(0, 7)",
				"INSERT INTO t_phm_process_resources (fid, fentry_node, fresource_type, fresource_number, fresource_data, fresource_datatype)"
						+ " SELECT 5220 + x, 5210 + x, 'datetemp', CASE WHEN x = 5 THEN 5999 ELSE 5020 END, 5240 + x, 'phm_filldata_history' FROM SYSTEM_RANGE(0, 7)",
				// history HF-0: Q reads a registered data table that has no table in the database, R follows Q
				"INSERT INTO t_phm_datatable (fid, fnumber) VALUES (11001, 't_not_created')",
				"INSERT INTO t_phm_billtemp_set (fid) VALUES (11010)",
				"INSERT INTO t_phm_billtemp_set_fieldentryentity (fentryid, fid, fseq, fdataresource, fdatatable, ffieldlogic, ffieldnumber,"
						+ " fstartrow, fcellcol, ffieldtype) VALUES (11011, 11010, 0, 'datatable', 11001, '1', 'fkey', 1, 0, 'nvarchar'),"
						+ " (11012, 11010, 1, 'datatable', 11001, '2', 'fval', 1, 1, 'decimal')",
				"INSERT INTO t_phm_billtemp (fid, ftempclassify, ftempconf, frealrow) VALUES (11020, 'single', 11010, 1)",
				"INSERT INTO t_phm_filldata_history (fid, fspreadjson_tag) VALUES (11030, '" + spread("k1") + "'), (11031, '" + spread("k1") + "')",
				"INSERT INTO t_phm_flow_define (fid, fnumber) VALUES (11040, 'PFAIL')",
				"INSERT INTO t_phm_process_history (fid, fnumber, fflowdefine, fmanualupdatestatus) VALUES (11100, 'HF-0', 11040, 0)",
				"INSERT INTO T_PHM_PROCESS_NODE (FENTRYID, FID, FNODEID, FPRENODEIDS, FNEXTNODEIDS, FSTATUS) VALUES"
						+ " (11201, 11100, 'Q', '[]', '[\"R\"]', 'sQ'), (11202, 11100, 'R', '[\"Q\"]', '[]', 'sR')",
				"INSERT INTO t_phm_process_resources (fid, fentry_node, fresource_type, fresource_number, fresource_data, fresource_datatype)"
						+ " VALUES (11301, 11201, 'datetemp', 11020, 11030, 'phm_filldata_history'),"
						+ " (11302, 11202, 'datetemp', 5020, 11031, 'phm_filldata_history')");
		// Called once for both source tables before any test; t_not_created has no database table
		// at this point.
		DataTableCompareUtils.saveDifferenceInfo("t_process_source", Collections.singleton("fval"));
		DataTableCompareUtils.saveDifferenceInfo("t_not_created", Collections.singleton("fval"));
	}

	/** Key cells in column 0 from row 1 on, value cells 0 in column 1; the header row 0 comes last. */
	private static String spread(String... keys) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			// For spread("k2", "k3") this gives rows "1" with key k2 and "2" with key k3, each
			// with a value cell of 0. cell(id, 1) and cell(id, 2) later read those value cells
			// back.
			rows.append('"').append(i + 1).append("\":{\"0\":{\"value\":\"").append(keys[i]).append("\"},\"1\":{\"value\":0}},");
		}
		return "{\"sheets\":{\"s\":{\"data\":{\"dataTable\":{" + rows + "\"0\":{\"0\":{\"value\":\"key\"}}}}}}}";
	}

	private static Object one(String sql, Object... params) {
		// Returns the raw column value or null, so expected values must match the database type:
		// an Integer for status, a Long for COUNT and a String for concatenations.
		return DB.query(DBRoute.of("phm"), new SqlBuilder().append(sql, params), rs -> rs.next() ? rs.getObject(1) : null);
	}

	private static int cell(long historyId, int row) {
		// The spread column is cast to VARCHAR so the JDBC value arrives as a String that fastjson
		// can parse.
		String spread = (String) one("SELECT CAST(fspreadjson_tag AS VARCHAR) FROM t_phm_filldata_history WHERE fid = ?", historyId);
		// Follows sheets.s.data.dataTable to the given row and returns the integer in column 1,
		// the value cell written by a refresh.
		return JSON.parseObject(spread).getJSONObject("sheets").getJSONObject("s").getJSONObject("data").getJSONObject("dataTable")
				.getJSONObject(String.valueOf(row)).getJSONObject("1").getIntValue("value");
	}

	@Test
	public void updateProcessDataRefreshesTheNodesDataTemplates() {
		// The multi-row template of node C fills rows 1 and 2 of history 5031, with k2 giving 22
		// and k3 giving 33.
		assertEquals("1", new EigenValueService().updateProcessData("PROCESS", "", "PROCESS", "0").get("success"));
		assertEquals(11, cell(5030, 1));
		assertEquals(22, cell(5031, 1));
		assertEquals(33, cell(5031, 2));
		assertEquals("sA,sB,sC", one("SELECT LISTAGG(FSTATUS, ',') WITHIN GROUP (ORDER BY FENTRYID) FROM T_PHM_PROCESS_NODE WHERE FID = ?", 5100));
		// "1:2" means two update-difference rows for 5100 (one per data-template resource, B and
		// C), all with flatest 1.
		assertEquals("1:2", one("SELECT MIN(flatest) || ':' || COUNT(*) FROM t_phm_process_updatediff WHERE fprocesshistory = ?", 5100));
		// Node statuses are restored as seeded, and the manual-update status is back to 0.
		assertEquals(0, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = ?", 5100));

		// a copy: the newest child of the history named is updated
		assertEquals("1", new EigenValueService().updateProcessData("PROCESS", null, "PROCESS-0", "1").get("success"));
		assertEquals(33, cell(5032, 1));
		assertEquals(0, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = ?", 5102));
		assertEquals(1, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = ?", 5101));
	}

	@Test
	public void updateProcessDataRefusesMistakes() {
		// Each row gives the flow-definition number, the third and fourth arguments, and the
		// expected message after the common failure prefix; the second argument is always "".
		String[][] calls = { { "PROCESS", "", "0", "流程运行版本号为空。" }, { "PROCESS", "PROCESS", "", "拷贝版本为空。" },
				{ "UNKNOWN", "UNKNOWN", "0", "不存在流程定义编码:UNKNOWN的流程。" }, { "UPDATING", "UPDATING", "0", "流程正在更新中，请稍后再试。" },
				{ "UNCHANGED", "UNCHANGED", "0", "没有要更新的字段。" } };
		for (String[] call : calls) {
			java.util.Map<String, Object> result = new EigenValueService().updateProcessData(call[0], "", call[1], call[2]);
			assertEquals("0", result.get("success"));
			assertEquals("流程更新失败," + call[3], result.get("msg"));
		}
	}

	@Test
	public void autoUpdateHandlesEachNodeAfterItsPredecessors() throws InterruptedException {
		// whole tree: the prepare node e is left out, so d is the tail
		ProcessAutoUpdateRunner.autoUpdate(5105L);
		awaitFinished(5105);
		List<Timestamp> refreshed = refreshTimes();
		// Indexes 0 to 4 are nodes a to e, as sorted by refreshTimes; e was never refreshed.
		assertNull(refreshed.get(4));
		// Both branches must run after a and before d: a before b before d, and a before c before
		// d.
		assertOrder(refreshed.get(0), refreshed.get(1), refreshed.get(3));
		assertOrder(refreshed.get(0), refreshed.get(2), refreshed.get(3));
		assertEquals("done,done,done,done,prepare",
				one("SELECT LISTAGG(FSTATUS, ',') WITHIN GROUP (ORDER BY FENTRYID) FROM T_PHM_PROCESS_NODE WHERE FID = ?", 5105));

		// from the start node b down to the source node e: only b and then d
		DB.execute(DBRoute.of("phm"), new SqlBuilder().append("UPDATE t_phm_process_history SET fmanualupdatestatus = 1 WHERE fid = ?", 5105));
		ProcessAutoUpdateRunner.autoUpdate(5105L, "b", Arrays.asList("e"), true);
		awaitFinished(5105);
		List<Timestamp> again = refreshTimes();
		// Starting at b, neither a nor c runs again, so their times are unchanged, and e still has
		// none.
		assertEquals(Arrays.asList(refreshed.get(0), refreshed.get(2), null), Arrays.asList(again.get(0), again.get(2), again.get(4)));
		// b and then d are refreshed again, both after the first run's time for d.
		assertOrder(refreshed.get(3), again.get(1), again.get(3));
	}

	@Test
	public void autoUpdateFromAStartNodeKeepsToTheUpdateSet() throws InterruptedException {
		// s -> x, and p, which is prepare; from s, not calculated: x is refreshed, p is not
		ProcessAutoUpdateRunner.autoUpdate(5106L, "s", Arrays.asList("x"), false);
		awaitFinished(5106);
		// Only x's resource (node 5216) gets a modify time; s is not refreshed and p, in prepare,
		// is outside the update set.
		assertEquals("5216", one("SELECT LISTAGG(fentry_node) FROM t_phm_process_resources WHERE fid BETWEEN 5225 AND 5227"
				+ " AND fresource_modifytime IS NOT NULL"));
		// from s, calculated: s fails, and its log names x, not p outside the update set, as its tail
		DB.execute(DBRoute.of("phm"), new SqlBuilder().append("UPDATE t_phm_process_history SET fmanualupdatestatus = 1 WHERE fid = ?", 5106));
		ProcessAutoUpdateRunner.autoUpdate(5106L, "s", Arrays.asList("x"), true);
		awaitFinished(5106);
		// The log row for s (entry 5215) lists only x as its end node.
		assertEquals("[\"x\"]", one("SELECT fendnodes FROM t_phm_process_errorlog WHERE fnode = ?", 5215));
	}

	/** The refresh time of the resource of each of the nodes a to e. */
	private static List<Timestamp> refreshTimes() {
		// Sorting by entry node keeps the list positions fixed as a, b, c, d and e.
		return DB.query(DBRoute.of("phm"), new SqlBuilder().append("SELECT fresource_modifytime FROM t_phm_process_resources"
				+ " WHERE fentry_node BETWEEN ? AND ? ORDER BY fentry_node", 5210, 5214), rs -> {
					List<Timestamp> times = new ArrayList<>();
					while (rs.next()) {
						times.add(rs.getTimestamp(1));
					}
					return times;
				});
	}

	private static void assertOrder(Timestamp first, Timestamp then, Timestamp last) {
		// The order must be strictly increasing; a null timestamp would throw NullPointerException
		// rather than fail the assertion.
		assertTrue(first + " < " + then + " < " + last, first.before(then) && then.before(last));
	}

	private static void awaitFinished(long historyId) throws InterruptedException {
		// Polls every 20 ms for at most 500 rounds (10 s) until the status is 0, then asserts it
		// once more so a timeout fails the test.
		for (int i = 0; i < 500 && !Integer.valueOf(0).equals(one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = ?", historyId)); i++) {
			Thread.sleep(20);
		}
		assertEquals(0, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = ?", historyId));
	}

	@Test
	public void aFailedNodeRefreshFailsTheUpdateAndIsLogged() throws InterruptedException {
		// Node Q's template reads t_not_created, which is registered but has no table, so the
		// refresh fails.
		java.util.Map<String, Object> result = new EigenValueService().updateProcessData("PFAIL", null, "HF", "0");
		assertEquals("0", result.get("success"));
		assertTrue((String) result.get("msg"), ((String) result.get("msg")).startsWith("流程更新失败,"));
		// "0:2": both difference rows for 11100 exist and none has flatest 1.
		assertEquals("0:2", one("SELECT MAX(flatest) || ':' || COUNT(*) FROM t_phm_process_updatediff WHERE fprocesshistory = ?", 11100));
		// R was never published, yet it and Q have their statuses back
		assertNull(one("SELECT fresource_modifytime FROM t_phm_process_resources WHERE fid = ?", 11302));
		assertEquals("sQ,sR", one("SELECT LISTAGG(FSTATUS, ',') WITHIN GROUP (ORDER BY FENTRYID) FROM T_PHM_PROCESS_NODE WHERE FID = ?", 11100));
		assertEquals(0, one("SELECT fmanualupdatestatus FROM t_phm_process_history WHERE fid = ?", 11100));
		// the whole-tree update starts from the virtual head node and gives no tail nodes
		assertEquals("11201 head []", one("SELECT LISTAGG(fnode || ' ' || fstartnodeid || ' ' || fendnodes) FROM t_phm_process_errorlog"
				+ " WHERE fprocesshistory = ? AND ferrortype = 'auto_update' AND ferrormsg LIKE '%T_NOT_CREATED%'", 11100));

		// Once the table exists with k1 = 5, manualUpdateAll re-runs the tree: Q reads 5 and R,
		// reading t_process_source, reads 11.
		DB.execute(DBRoute.of("phm"), new SqlBuilder().append("CREATE TABLE t_not_created AS SELECT 'k1' fkey, 5 fval"));
		ManualUpdate.manualUpdateAll(11100);
		awaitFinished(11100);
		assertEquals(5, cell(11030, 1));
		assertEquals(11, cell(11031, 1));
		// COUNT comes back as a Long, so 0L is expected; the answered logs are removed.
		assertEquals(0L, one("SELECT COUNT(*) FROM t_phm_process_errorlog WHERE fprocesshistory = ?", 11100));
	}

	@Test
	public void keyCellsAreConvertedToTheFieldType() {
		// Expected conversions: decimal and bigint give BigDecimal from a string or a number, and
		// a bigint string that does not parse gives null. nvarchar gives the string form; datetime
		// keeps a Date but gives null for a string; an unlisted type such as text gives null.
		assertEquals(new BigDecimal("12.5"), ProcessResourceDataTableUpdate.coverDataToFieldType("decimal", "12.5"));
		assertEquals(new BigDecimal("7"), ProcessResourceDataTableUpdate.coverDataToFieldType("bigint", 7));
		assertNull(ProcessResourceDataTableUpdate.coverDataToFieldType("bigint", "abc"));
		assertEquals("7", ProcessResourceDataTableUpdate.coverDataToFieldType("nvarchar", 7));
		Date date = new Date();
		assertEquals(date, ProcessResourceDataTableUpdate.coverDataToFieldType("datetime", date));
		assertNull(ProcessResourceDataTableUpdate.coverDataToFieldType("datetime", "2024-01-01"));
		assertNull(ProcessResourceDataTableUpdate.coverDataToFieldType("text", "x"));
	}
}
