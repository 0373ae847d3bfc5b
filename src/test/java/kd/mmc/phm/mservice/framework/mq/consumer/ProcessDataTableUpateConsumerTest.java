/*
 * Tests the consumer of the data-table update queue by publishing a ProcessDataUpdateEvent and
 * then reading the database. Setup seeds a source table and a multi-row template whose two fields
 * read fkey and fval of t_message_source from row 1. It also seeds a fill-data history that holds
 * a spreadsheet JSON, nodes of histories 6100 and 6101 starting as 'auto', one template resource
 * on node 6200, and update-diff rows with latest "0". publish sends the event and then polls the
 * node status the event carries, so each test reads its results only after the consumer has
 * handled the event.
 */
package kd.mmc.phm.mservice.framework.mq.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.mq.MQFactory;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.mservice.TestHost;
import kd.mmc.phm.mservice.framework.mq.event.ProcessDataUpdateEvent;

public class ProcessDataTableUpateConsumerTest {

	@BeforeClass
	public static void boot() {
		// numeric keys 1 and 2, a row with an empty key, and the header row last
		String spread = "{\"sheets\":{\"s\":{\"data\":{\"dataTable\":{\"1\":{\"0\":{\"value\":1},\"1\":{\"value\":0}},"
				+ "\"2\":{\"0\":{\"value\":2},\"1\":{\"value\":0}},\"3\":{\"1\":{\"value\":0}},\"0\":{\"0\":{\"value\":\"key\"}}}}}}}";
		// Template 6020's fields place fkey in cell column 0 and fval in column 1, both from data
		// table 6001 and starting at row 1; history 6101 has the two nodes E and F.
		TestHost.boot("CREATE TABLE t_message_source (fkey INT, fval INT)",
				"INSERT INTO t_message_source VALUES (1, 61), (2, 62)",
				"INSERT INTO t_phm_datatable (fid, fnumber) VALUES (6001, 't_message_source')",
				"INSERT INTO t_phm_billtemp_set (fid, fnumber) VALUES (6010, 'message_set')",
				"INSERT INTO t_phm_billtemp_set_fieldentryentity (fentryid, fid, fseq, fdataresource, fdatatable, ffieldlogic, ffieldnumber,"
						+ " fstartrow, fcellcol, ffieldtype) VALUES (6011, 6010, 0, 'datatable', 6001, '1', 'fkey', 1, 0, 'bigint'),"
						+ " (6012, 6010, 1, 'datatable', 6001, '2', 'fval', 1, 1, 'decimal')",
				"INSERT INTO t_phm_billtemp (fid, fnumber, ftempclassify, ftempconf, frealrow) VALUES (6020, 'message_multi_row', 'multi', 6010, 1)",
				"INSERT INTO t_phm_filldata_history (fid, fspreadjson_tag) VALUES (6030, '" + spread + "')",
				"INSERT INTO T_PHM_PROCESS_NODE (FENTRYID, FID, FNODEID, FSTATUS) VALUES (6200, 6100, 'B', 'auto'),"
						+ " (6201, 6101, 'E', 'auto'), (6202, 6101, 'F', 'auto')",
				"INSERT INTO t_phm_process_resources (fid, fentry_node, fresource_type, fresource_number, fresource_data, fresource_datatype)"
						+ " VALUES (6300, 6200, 'datetemp', 6020, 6030, 'phm_filldata_history')",
				"INSERT INTO t_phm_process_updatediff (fid, fprocesshistory, fresourcetype, fresource, fdatatable, ftablefield, flatest)"
						+ " VALUES (6400, 6100, 'datetemp', 6020, 6001, 'fval', '0'), (6401, 6101, 'datetemp', 6020, 6001, 'fval', '0')");
	}

	/**
	 * Returns the first column of the first row, or null when the query returns no rows.
	 */
	private static Object one(String sql, Object... params) {
		return DB.query(DBRoute.of("phm"), new SqlBuilder().append(sql, params), rs -> rs.next() ? rs.getObject(1) : null);
	}

	/** Publishes the event and waits until the node holds the event's status. */
	private static void publish(long nodeId, String status, long historyId, long diffId) throws InterruptedException {
		// One update param that points at diff row diffId, field fval of t_message_source and
		// template 6020.
		MainDataUpateParam param = new MainDataUpateParam();
		param.setId(diffId);
		param.setDataTable("t_message_source");
		param.setField("fval");
		param.setResourceId(6020L);
		ProcessDataUpdateEvent event = new ProcessDataUpdateEvent();
		event.setNodeId(nodeId);
		event.setNodeStatus(status);
		event.setProcessHistoryId(historyId);
		event.setUpateParams(Collections.singletonList(param));
		// The consumer handles the event apart from this thread, which is why the status is polled
		// below.
		MQFactory.get().createSimplePublisher("mmc", "kd.mmc.phm.process.datatable_update_queue").publish(event);
		// Polls up to 500 times at 20 ms each, about 10 seconds, until FSTATUS equals the
		// published status; the assert after the loop fails if it never does.
		for (int i = 0; i < 500 && !status.equals(one("SELECT FSTATUS FROM T_PHM_PROCESS_NODE WHERE FENTRYID = ?", nodeId)); i++) {
			Thread.sleep(20);
		}
		assertEquals(status, one("SELECT FSTATUS FROM T_PHM_PROCESS_NODE WHERE FENTRYID = ?", nodeId));
	}

	@Test
	public void publishedEventRefreshesTheNodesDataTemplates() throws InterruptedException {
		// Node 6200's resource 6300 ties template 6020 to fill-data history 6030, so that
		// spreadsheet is refreshed.
		publish(6200, "done", 6100, 6400);
		String spread = (String) one("SELECT CAST(fspreadjson_tag AS VARCHAR) FROM t_phm_filldata_history WHERE fid = ?", 6030);
		com.alibaba.fastjson.JSONObject rows = JSON.parseObject(spread).getJSONObject("sheets").getJSONObject("s").getJSONObject("data")
				.getJSONObject("dataTable");
		// The value cells of rows 1 and 2 held 0 and now hold 61 and 62, the fval of the source
		// rows whose fkey matches column 0's 1 and 2.
		assertEquals(61, rows.getJSONObject("1").getJSONObject("1").getIntValue("value"));
		assertEquals(62, rows.getJSONObject("2").getJSONObject("1").getIntValue("value"));
		// The resource row gets a modify time once it is refreshed.
		assertNotNull(one("SELECT fresource_modifytime FROM t_phm_process_resources WHERE fid = ?", 6300));
		// Node 6200 is the only node of history 6100, and its diff becomes latest.
		assertEquals("1", one("SELECT flatest FROM t_phm_process_updatediff WHERE fid = ?", 6400));
	}

	@Test
	public void diffsBecomeLatestOnlyWithTheLastAutoNode() throws InterruptedException {
		// neither node has resources: each still gets its status
		publish(6201, "sE", 6101, 6401);
		// After E the diff stays "0", because F of the same history is still 'auto'.
		assertEquals("0", one("SELECT flatest FROM t_phm_process_updatediff WHERE fid = ?", 6401));
		publish(6202, "sF", 6101, 6401);
		// Once F, the last node still marked auto, reports its status, the diff becomes latest.
		assertEquals("1", one("SELECT flatest FROM t_phm_process_updatediff WHERE fid = ?", 6401));
	}
}
