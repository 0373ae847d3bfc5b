/*
 * Tests that a query-type eigenvalue entry is computed with eigenCalc and its snapshot is then
 * written by saveCalcResult into a registered data table. The class setup seeds three source rows
 * and a result table and a referenced table that already hold a k1 row. It also seeds the
 * data-table registrations with their field entries, one eigenvalue with a query entry and a text
 * entry, and a template and process history that use the referenced table. Each test first calls
 * calc to get a snapshot key from eigenCalc, then passes that key to save together with a target
 * table.
 */
package kd.mmc.phm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.util.process.ProcessHistoryUtil;
import kd.mmc.phm.mservice.framework.runner.CalcManager;

/** eigenCalc then saveCalcResult of a query entry into data tables. */
public class EigenValueSaveTest {
	/**
	 * Source, result and referenced tables all share these five columns; t_wrong_field_count is
	 * only registered, with two fields, and is never created.
	 */
	private static final String COLS = "(fkey VARCHAR(20) PRIMARY KEY, fname VARCHAR(20), fqty DECIMAL(10,2), fcount BIGINT, fdate TIMESTAMP)";

	@BeforeClass
	public static void boot() {
		// Runs once per class after the host is booted; the k1 rows already in t_result and
		// t_referenced let a save show an existing key being updated next to new keys being
		// inserted.
		TestHost.boot("CREATE TABLE t_source " + COLS,
				"INSERT INTO t_source VALUES ('k1', 'one', 1.5, 10, '2024-01-01 08:00:00'), ('k2', 'two', 2.5, 20, '2024-02-01 09:30:00'),"
						+ " ('k3', 'three', 3.25, 30, '2024-03-01 10:45:00')",
				"CREATE TABLE t_result " + COLS, "INSERT INTO t_result VALUES ('k1', 'old', 9.99, 99, '2000-01-01 00:00:00')",
				"CREATE TABLE t_referenced " + COLS, "INSERT INTO t_referenced VALUES ('k1', 'one', 1.5, 10, '2000-01-01 00:00:00'),"
						+ " ('k2', 'two', NULL, 20, '2000-01-01 00:00:00')",
				"INSERT INTO t_phm_datatable (fid, fnumber) VALUES (4000, 't_result'), (4010, 't_referenced'), (4020, 't_wrong_field_count')",
				// t_result lists its key second, unlike the result columns
				"INSERT INTO t_phm_datatable_entryentity (fentryid, fid, fseq, ffieldname, fprimarykey) VALUES (4001, 4000, 0, 'fname', FALSE),"
						+ " (4002, 4000, 1, 'fkey', TRUE), (4003, 4000, 2, 'fqty', FALSE), (4004, 4000, 3, 'fcount', FALSE), (4005, 4000, 4, 'fdate', FALSE),"
						+ " (4011, 4010, 0, 'fkey', TRUE), (4012, 4010, 1, 'fname', FALSE), (4013, 4010, 2, 'fqty', FALSE), (4014, 4010, 3, 'fcount', FALSE),"
						+ " (4015, 4010, 4, 'fdate', FALSE), (4021, 4020, 0, 'fkey', TRUE), (4022, 4020, 1, 'fqty', FALSE)",
				"INSERT INTO t_phm_eigenvalue (fid, fnumber) VALUES (4030, 'SOURCE_ROWS')",
				"INSERT INTO t_phm_eigenvalue_entryentity (fentryid, fid, fseq, fvaluename, fvaluetype, fstorevalue_tag) VALUES (4031, 4030, 0, 'q', 'query',"
						+ " '{\"q\": {\"isdefsql\": true, \"sql_tag\": \"SELECT fkey, fname, fqty, fcount, fdate FROM t_source\","
						+ " \"linkinfo_tag\": \"{\\\"children\\\": [{\\\"longNumber\\\": \\\"{}\\\"}]}\"}}'), (4032, 4030, 1, 't', 'txt', '')",
				// a data template whose field config uses t_referenced.fqty and .fcount, on a node of history 4060
				"INSERT INTO t_phm_billtemp_set_fieldentryentity (fentryid, fid, fseq, fdataresource, fdatatable, ffieldlogic, ffieldnumber, ffieldtype)"
						+ " VALUES (4041, 4040, 0, 'datatable', 4010, '2', 'fqty', 'decimal'), (4042, 4040, 1, 'datatable', 4010, '2', 'fcount', 'bigint')",
				"INSERT INTO t_phm_billtemp_set (fid, fnumber) VALUES (4040, 'referenced_set')",
				"INSERT INTO t_phm_billtemp (fid, fnumber, ftempconf) VALUES (4050, 'referenced_template', 4040)",
				"INSERT INTO t_phm_process_history (fid, fnumber) VALUES (4060, 'REFERENCING-0')",
				"INSERT INTO T_PHM_PROCESS_NODE (FENTRYID, FID, FNODEID) VALUES (4061, 4060, 'referencing_node')",
				"INSERT INTO t_phm_process_resources (fid, fentry_node, fresource_type, fresource_number) VALUES (4062, 4061, 'datetemp', 4050)");
	}

	/**
	 * Runs query entry 4031 of eigenvalue 4030 and fails the test on an unsuccessful reply; the
	 * data it returns is the snapshot key that saveCalcResult looks up.
	 */
	private static String calc() {
		JSONObject result = JSON.parseObject(new EigenValueService().eigenCalc("4030", "4031"));
		assertTrue(result.toString(), result.getBooleanValue("success"));
		return result.getString("data");
	}

	/** The data of a success, else the message. */
	private static String save(String entryId, String table, String key) {
		// Both service calls return JSON text with a success flag, and a failure carries its text
		// in message, so a test compares either outcome with one assertEquals.
		JSONObject result = JSON.parseObject(new EigenValueService().saveCalcResult("4030", entryId, table, key));
		return result.getString(result.getBooleanValue("success") ? "data" : "message");
	}

	@Test
	public void eigenCalcThenSaveCalcResultInsertsAndUpdatesRows() {
		// Data "success" means the save went through; afterwards CalcManager holds no env under
		// 4030.
		assertEquals("success", save("4031", "t_result", calc()));
		assertNull(CalcManager.get("4030"));
		// Keyed by the first column, fkey, so an updated k1 shows as one entry rather than two.
		Map<String, List<Object>> rows = DB.query(DBRoute.of("phm"), "SELECT * FROM t_result", rs -> {
			Map<String, List<Object>> map = new HashMap<>();
			while (rs.next()) {
				map.put(rs.getString(1), Arrays.asList(rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5)));
			}
			return map;
		});
		// k1 was overwritten and k2 and k3 were inserted, so there are 3 keys, not 4.
		assertEquals(3, rows.size());
		// k1's 'old', 9.99, 99 and year-2000 date are replaced by the source row, although the
		// registration lists fname before fkey; DECIMAL(10,2) reads 1.5 back as 1.50.
		assertEquals(Arrays.asList("one", new BigDecimal("1.50"), 10L, Timestamp.valueOf("2024-01-01 08:00:00")), rows.get("k1"));
		assertEquals(Arrays.asList("three", new BigDecimal("3.25"), 30L, Timestamp.valueOf("2024-03-01 10:45:00")), rows.get("k3"));
	}

	@Test
	public void savingIntoReferencedTableRecordsChangedFields() {
		assertEquals("success", save("4031", "t_referenced", calc()));
		// Loads history 4060, whose node resource is template 4050, and has ProcessHistoryUtil
		// record the differences; the query then reads what was recorded for that history.
		ProcessHistoryUtil.updateDiffField(BusinessDataServiceHelper.loadSingle(4060L, "phm_process_history"));
		DynamicObjectCollection diffs = QueryServiceHelper.query("phm_process_updatediff", "tablefield,latest,resource",
				new QFilter("processhistory", "=", 4060L).toArray());
		// fqty changed (k1's 1.5 kept, k2's empty one filled), fcount kept its value; fdate changed but no template uses it
		assertEquals(1, diffs.size());
		// Only fqty is recorded, with latest "0" and resource 4050, the template whose field
		// config reads t_referenced.
		assertEquals("fqty", diffs.get(0).getString("tablefield"));
		assertEquals("0", diffs.get(0).getString("latest"));
		assertEquals(4050L, diffs.get(0).getLong("resource"));
	}

	@Test
	public void mistakesGiveFailJson() {
		// A non-numeric id fails inside eigenCalc with the parse error text, and the message
		// echoes both ids.
		assertEquals("数据转换出错: For input string: \"x\"。 id: x, entryId: 4031",
				JSON.parseObject(new EigenValueService().eigenCalc("x", "4031")).getString("message"));
		// A real key lets each later save fail for its own reason rather than for a missing
		// snapshot.
		String key = calc();
		// Entry 4032 is a txt entry, so the save is refused as having no query entry, and no env
		// is left under 4030.
		assertEquals("特征值为空或特征值没有查询类型分录。 id: 4030, entryId: 4032", save("4032", "t_result", key));
		assertNull(CalcManager.get("4030"));
		assertEquals("查询不到对应快照数据。", save("4031", "t_result", "no-such-key"));
		// t_not_registered has no t_phm_datatable row, so it is refused by name.
		assertEquals("数据表t_not_registered不存在。", save("4031", "t_not_registered", key));
		// The two registered fields do not match the query's five columns, so the save stops
		// before writing anything.
		assertEquals("保存计算结果失败。数据表[t_wrong_field_count]字段个数[2]与计算结果字段个数[5]不相等, 请先删除数据表再操作", save("4031", "t_wrong_field_count", key));
	}
}
