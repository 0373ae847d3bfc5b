/*
 * Boots a host with test tables and model rows, then drives calculations through PHMServiceUtils:
 * startCalc, status polling with waitFor, snapshot creation with and without filters, and
 * stopCalc. runAndCheck holds the shared expectations, so models 3001 and 3002 must produce
 * identical rows. All inserts draw their fids from the single nextId counter.
 */
package kd.mmc.phm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.common.util.PHMServiceUtils;
import kd.mmc.phm.mservice.utils.Utils;

/** Business-model runs: a designer model, the same model stored the old way, and one that fails to build. */
public class BizModelCalcTest {
	/**
	 * Package prefix for the calculator class names stored in fimplementclass.
	 */
	private static final String IMPL = "kd.mmc.phm.mservice.model.calculator.impl.";
	/**
	 * Maps qualified query columns to output names; results are read under the upper-cased forms,
	 * so o.fqty becomes QTY and m.fname becomes MNAME.
	 */
	private static final String NAMES = "{'o.fno':'no','o.fmat':'mat','o.fqty':'qty','o.fstatus':'status','m.fmat':'mmat','m.fname':'mname'}";
	/**
	 * Starts above the fixed ids 3001 to 3012 used in boot, so generated fids do not collide with
	 * them.
	 */
	private static int nextId = 3100;

	@BeforeClass
	public static void boot() {
		TestHost.boot("CREATE TABLE t_orders (fno VARCHAR(10), fmat VARCHAR(10), fqty DECIMAL(10,2), fstatus VARCHAR(2))",
				"INSERT INTO t_orders VALUES ('O1','M1',4,'A'), ('O2','M1',6,'A'), ('O3','M2',9,'A'), ('O4','M3',5,'B'), ('O5','M9',7,'A')",
				"CREATE TABLE t_materials (fmat VARCHAR(10), fname VARCHAR(20))",
				"INSERT INTO t_materials VALUES ('M1','Bolt'), ('M2','Nut'), ('M3','Pin')",
				"INSERT INTO t_phm_bizmodel (fid, fnumber, fname) VALUES (3001,'DESIGNER','designer'), (3002,'OLD_WAY','old way'), (3003,'BROKEN','broken')",
				"INSERT INTO t_phm_calculationmodel (fid, fnumber, fname, fimplementclass) VALUES (3010,'DIVISION','div','" + IMPL
						+ "Division'), (3011,'ROOT','root','" + IMPL + "ExtractRoot'), (3012,'MISSING','missing','" + IMPL + "MissingCalculator')");
		// Link tree holding only t_orders, reused by both cal trees, the detail query and the
		// drill query.
		String orders = tree(node("t_orders", "o", null));
		// orders LEFT JOIN materials where status = A and qty > 3 and (o.fmat = the field m.fmat or no material), which every
		// joined row passes, SUM(qty) by material name, name descending
		JSONObject query = define("['m.fname','o.fqty']", tree(node("t_orders", "o", null, node("t_materials", "m", "[{linkfield:'o.fmat',mainfield:'m.fmat'}]"))),
				"[{field:'o.fstatus',leftterm:1,term:'=',valuetype:'value',value:'a',linkterm:'and'},{field:'o.fqty',rightterm:1,term:'>',value:'3',linkterm:'and'},"
						+ "{field:'o.fmat',leftterm:1,term:'=',valuetype:'field',value:'m.fmat',linkterm:'or'},{field:'m.fmat',rightterm:1,term:'is null',value:''}]")
				.fluentPut("groupinfo_tag", "{'m.fname':1}").fluentPut("functioninfo_tag", "{'o.fqty':'sum'}")
				.fluentPut("orderinfo_tag", "{'m.fname':1}").fluentPut("descinfo_tag", "['m.fname']");
		// SUM(qty) / 4 through Division; the square root of O3's qty through ExtractRoot; a class that does not exist
		JSONObject div = JSON.parseObject("{n1:{type:'A',belong:'DIVISION'},n3:{type:'B',setway:'eigen',eigen:'4',isint:true,isflot:false}}")
				.fluentPut("n2", JSON.parseObject("{type:'B',isdefsql:'true',sql_tag:'SELECT SUM(fqty) AS total FROM t_orders'}").fluentPut("linkinfo_tag", orders));
		// r1 refers to its calculation model by fid 3011, while n1 above uses the model number
		// DIVISION.
		JSONObject root = JSON.parseObject("{r1:{type:'A',model:'3011'},r3:{type:'B',setway:'eigen',eigen:'2',isint:true,isflot:false}}")
				.fluentPut("r2", JSON.parseObject("{type:'B',isdefsql:'true',sql_tag:\"SELECT fqty FROM t_orders WHERE fno = 'O3'\"}").fluentPut("linkinfo_tag", orders));
		// orders with a calculated column, drilled by material
		JSONObject fieldSet = JSON.parseObject("{field_entryentity:[{field_source:'query',field_name:'q'},{field_source:'formula',field_name:'DOUBLE',"
				+ "field_configuration_tag:'FQTY * 2'}],drilling_entryentity:[{drilling_source:'query',drilling_relation:'fmat',drilling_alias:' MAT'}]}");
		// The detail lists each order's number and quantity, plus the formula column DOUBLE
		// computed as FQTY * 2; for example, O3's 9 gives 18.
		fieldSet.getJSONArray("field_entryentity").getJSONObject(0).put("field_configuration_tag", wrap("order_detail_query", define("['o.fno','o.fqty']", orders, "[]")));
		// The drill query lists number and material, ordered by number. Its alias is given with a
		// leading space, yet results are expected under column MAT.
		fieldSet.getJSONArray("drilling_entryentity").getJSONObject(0).put("drilling_configuration_tag",
				wrap("drill_query", define("['o.fno','o.fmat']", orders, "[]").fluentPut("orderinfo_tag", "{'o.fno':1}")));
		// Query component: a number compared large_equals against fqty of totals_query. The
		// expectations show that a value of 6 keeps orders with quantity of at least 6.
		String comparison = wrap("param1", "[{entryentity:[{type:'large_equals',name:'fqty',alias:'qty',nodeid:'totals_query'}]}]");
		// Expected totals: status A and qty over 3 keep O1, O2, O3 and O5. Their materials give
		// Bolt 4 + 6 = 10 and Nut 9, while M9 has no name and gives 7. Name descending lists Nut,
		// Bolt, then the null group. quarter_total is (4+6+9+5+7)/4 = 31/4 = 7.75, and root_of_o3
		// is the square root of 9, which is 3.
		String[][] eigens = { { "totals", "query", wrap("totals_query", query), "" },
				{ "quarter_total", "cal", "<node id='n1'><node id='n2'/><node id='n3'/></node>", div.toJSONString() },
				{ "root_of_o3", "cal", "<node id='r1'><node id='r2'/><node id='r3'/></node>", root.toJSONString() } };
		// Each eigen is written twice: as a JSON component of model 3001 and as a row of
		// t_phm_bizmodel_eigen for 3002. The array's four strings fill the four placeholders after
		// fid.
		for (String[] e : eigens) {
			component(3001, "EIGENVALUE", e[0], new JSONObject().fluentPut("valuetype", e[1]).fluentPut("storevalue_tag", e[2]).fluentPut("value_tag", e[3]));
			insert("t_phm_bizmodel_eigen (fid, fbizmodelid, fcomponentid, fvaluetype, fstorevalue_tag, fvalue_tag) VALUES (?,3002,?,?,?,?)", (Object[]) e);
		}
		String fieldSetTag = "[" + fieldSet + "]";
		component(3001, "DETAIL", "order_detail", new JSONObject().fluentPut("field_set_data_tag", fieldSetTag));
		component(3001, "QUERY", "qty_filter", new JSONObject().fluentPut("value_type", "number").fluentPut("comparison_data_tag", comparison));
		// Model 3003 gets only this eigen, whose calculation model MISSING names a class that does
		// not exist.
		component(3003, "EIGENVALUE", "broken_cal", new JSONObject().fluentPut("valuetype", "cal").fluentPut("storevalue_tag", "<node id='b1'><node id='b2'/></node>")
				.fluentPut("value_tag", "{b1:{type:'A',belong:'MISSING'},b2:{type:'B',setway:'eigen',eigen:'2',isint:true,isflot:false}}"));
		// The detail and the query component are stored for 3002 in their own tables, reusing the
		// same JSON text as 3001.
		insert("t_phm_bizmodel_detail (fid, fbizmodelid, fcomponentid, ffield_set_data_tag) VALUES (?,3002,'order_detail',?)", fieldSetTag);
		insert("t_phm_bizmodel_query (fid, fbizmodelid, fcomponentid, fvalue_type, fcomparison_data_tag) VALUES (?,3002,'qty_filter','number',?)", comparison);
	}

	@Test
	public void designerModelCalculatesSnapshotsAndStops() throws Exception {
		runAndCheck("3001");
		DynamicObject snapshot = waitFor(() -> BusinessDataServiceHelper.loadSingle("bizmodelsnapshot", "userid, dataentry.nodeid",
				new QFilter[] { new QFilter("resourceid", "=", "3001") }));
		assertEquals("1", snapshot.getString("userid"));
		assertEquals(6, snapshot.getDynamicObjectCollection("dataentry").size());

		PHMServiceUtils.stopCalc("3001", "1");
		// The calc id is derived from the node id and the model id; runAndCheck uses the same key
		// to find the log.
		String calcId = SysConsts.createCtrlMQId(SysConsts.NODE_ID, "3001");
		assertEquals("unregist", PHMServiceUtils.queryLatestStatus("3001").get("status"));
		assertNull(BusinessDataServiceHelper.loadSingle("phm_bizmodel_calclog", "id", new QFilter[] { new QFilter("calcid", "=", calcId) }));
		assertNull(BusinessDataServiceHelper.loadSingle("phm_calc_resregist", "id", new QFilter[] { new QFilter("instip", "=", Utils.getIP()),
				new QFilter("calc_res_regist_entry.resmodelid", "=", "3001") }));
	}

	@Test
	public void oldWayModelGivesTheSameResults() throws Exception {
		runAndCheck("3002");
		PHMServiceUtils.stopCalc("3002", "1");
	}

	@Test
	public void missingCalculatorClassCrushes() {
		// The status is checked right after startCalc returns, without waiting. The build failure
		// must set crushed at once and record the missing class name in the log's init detail.
		PHMServiceUtils.startCalc(BusinessDataServiceHelper.loadSingle(3003L, "phm_bizmodel"));
		assertEquals("crushed", PHMServiceUtils.queryLatestStatus("3003").get("status"));
		DynamicObject log = BusinessDataServiceHelper.loadSingle("phm_bizmodel_calclog", "initdetail",
				new QFilter[] { new QFilter("calcid", "=", SysConsts.createCtrlMQId(SysConsts.NODE_ID, "3003")) });
		assertTrue(log.getString("initdetail"), log.getString("initdetail").contains(IMPL + "MissingCalculator"));
		PHMServiceUtils.stopCalc("3003", "1");
	}

	/**
	 * Shared run for 3001 and 3002: waits for the calculation to finish and for its log, then
	 * checks one unfiltered and one filtered snapshot.
	 */
	private static void runAndCheck(String id) throws Exception {
		PHMServiceUtils.startCalc(BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "phm_bizmodel"));
		waitFor(() -> {
			Serializable status = PHMServiceUtils.queryLatestStatus(id).get("status");
			// An assertion inside the probe escapes waitFor at once, so a crushed run fails
			// without waiting out the timeout.
			assertNotEquals("crushed", status);
			return "finished".equals(status) ? id : null;
		});
		// the log is FINISHED with one entry per node: 6 in the query, 3 in each cal tree, 1 in the detail, 2 in the drill
		QFilter[] log = { new QFilter("calcid", "=", SysConsts.createCtrlMQId(SysConsts.NODE_ID, id)), new QFilter("status", "=", "finished") };
		waitFor(() -> {
			DynamicObject found = BusinessDataServiceHelper.loadSingle("phm_bizmodel_calclog", "entryentity.nodename", log);
			return found != null && found.getDynamicObjectCollection("entryentity").size() == 15 ? found : null;
		});
		Map<String, Serializable> data = snapshot(id, null);
		assertEquals("Nut 9|Bolt 10|null 7|", rows(data, "totals", "MNAME", "QTY"));
		assertEquals("7.75|", rows(data, "quarter_total", "TOTAL"));
		assertEquals("3|", rows(data, "root_of_o3", "FQTY"));
		// Each DOUBLE is twice its QTY, for example 4 gives 8 and 7 gives 14.
		assertEquals("O1 4 8|O2 6 12|O3 9 18|O4 5 10|O5 7 14|", rows(data, "order_detail", "NO", "QTY", "DOUBLE"));
		assertEquals("O1 M1|O2 M1|O3 M2|O4 M3|O5 M9|", rows(data, "drilling-order_detail", "NO", "MAT"));

		// Filters are keyed either by component id or by drill result and column joined with a NUL
		// character. qty_filter at 6 drops O1's 4 from Bolt, leaving 6, and the drill filter FMAT
		// = M1 leaves only O1 and O2.
		HashMap<String, Serializable> filters = new HashMap<>();
		filters.put("qty_filter", "6");
		filters.put("drilling-order_detail\0FMAT", "M1");
		data = snapshot(id, filters);
		assertEquals("Nut 9|Bolt 6|null 7|", rows(data, "totals", "MNAME", "QTY"));
		// quarter_total stays 7.75, because qty_filter's setting names only totals_query.
		assertEquals("7.75|", rows(data, "quarter_total", "TOTAL"));
		assertEquals("O1 M1|O2 M1|", rows(data, "drilling-order_detail", "NO", "MAT"));
	}

	/**
	 * Creates a snapshot with the given filters, or null for none, and waits until its sscp status
	 * is finished while asserting that sscf stays null. Returns the runtime data keyed by result
	 * name.
	 */
	private static Map<String, Serializable> snapshot(String id, HashMap<String, Serializable> filters) throws Exception {
		String key = PHMServiceUtils.start2CreateSnapshot(id, filters);
		waitFor(() -> {
			Map<String, Serializable> status = PHMServiceUtils.querySnapshotStatus(id, key);
			assertEquals(null, status.get("sscf"));
			return "finished".equals(status.get("sscp")) ? key : null;
		});
		return PHMServiceUtils.queryResRuntimeDatas(id, key);
	}

	/** The given columns of each row, numbers to 4 places without trailing zeros: "a b|c d|". */
	private static String rows(Map<String, Serializable> data, String root, String... labels) {
		// Each result is a JSON form with labels under sortedColLabels and row arrays under
		// datas.rows; each requested label is found by its position among those labels.
		JSONObject rows = (JSONObject) data.get(root);
		List<Object> sorted = rows.getJSONArray("sortedColLabels");
		StringBuilder sb = new StringBuilder();
		for (Object row : rows.getJSONObject("datas").getJSONArray("rows")) {
			for (int i = 0; i < labels.length; i++) {
				Object v = ((List<?>) row).get(sorted.indexOf(labels[i]));
				// For example, 7.7500 prints as 7.75 and 10.00 as 10; nulls print as "null", as in
				// the totals group that has no material name.
				sb.append(v instanceof BigDecimal ? ((BigDecimal) v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : v)
						.append(i < labels.length - 1 ? " " : "|");
			}
		}
		return sb.toString();
	}

	/**
	 * Probes up to 200 times, 50 ms apart (about 10 seconds), and returns the first non-null
	 * result; otherwise it fails with AssertionError.
	 */
	private static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T found = probe.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Prepends the next fid, so the first placeholder in sql must be fid and the values fill the
	 * rest in order.
	 */
	private static void insert(String sql, Object... values) {
		Object[] params = new Object[values.length + 1];
		params[0] = nextId++;
		System.arraycopy(values, 0, params, 1, values.length);
		DB.execute(DBRoute.of("phm"), new SqlBuilder().append("INSERT INTO " + sql, params));
	}

	/**
	 * Stores one component of the given type and id for a model, with data as its JSON text.
	 */
	private static void component(int model, String type, String id, JSONObject data) {
		insert("t_phm_bizmodel_component (fid, fbizmodelid, fcomponenttype, fcomponent, fdata_tag) VALUES (?,?,?,?,?)", model, type, id, data.toJSONString());
	}

	private static String wrap(String key, Object value) {
		return new JSONObject().fluentPut(key, value).toJSONString();
	}

	/** A table of the link tree; link holds the join to the parent table. */
	private static JSONObject node(String table, String alias, String link, JSONObject... children) {
		// Table names get the suffix @1, and a given link also marks the join as left.
		JSONObject number = new JSONObject().fluentPut("tablename", table + "@1").fluentPut("othername", alias);
		if (link != null) {
			number.fluentPut("linktype", "left").fluentPut("tableentry", link);
		}
		return new JSONObject().fluentPut("longNumber", number.toJSONString()).fluentPut("children", children);
	}

	private static String tree(JSONObject main) {
		// Wraps the main table as the single child of the tree root.
		return wrap("children", new Object[] { main });
	}

	/**
	 * Builds a designer-style query rather than custom SQL: outputs list the columns, NAMES
	 * supplies their output names, linkinfo gives the table tree and terms the conditions.
	 */
	private static JSONObject define(String outputs, String linkinfo, String terms) {
		return new JSONObject().fluentPut("isdefsql", false).fluentPut("params_tag", outputs).fluentPut("outputinfo_tag", "[]")
				.fluentPut("nameinfo_tag", NAMES).fluentPut("linkinfo_tag", linkinfo).fluentPut("termentry", JSON.parseArray(terms));
	}
}
