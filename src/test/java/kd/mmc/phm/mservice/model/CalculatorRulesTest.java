/*
 * Checks the rules of the calculation nodes: joins, group aggregates, sorts, DBRows and Matrix
 * filters, row-select masks, filter nodes, formula parsing, arithmetic nodes and reading a demo
 * text file. Each test builds a small tree with param, which gives a node its inputs, wraps the
 * roots in a CalcEnv over an integrate env, and collects each root's latest result by id. Two
 * tables seeded once back most trees: t_keyed_values, with K1 twice and a K3 whose date is null,
 * and t_keyed_weights, with a K4 that nothing matches. text flattens a DBRows result into "a b|c
 * d|" so that each expectation is one string.
 */
package kd.mmc.phm.mservice.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.mservice.TestHost;
import kd.mmc.phm.mservice.integrate.IntegrateFactory;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.Average;
import kd.mmc.phm.mservice.model.calculator.impl.Const;
import kd.mmc.phm.mservice.model.calculator.impl.Count;
import kd.mmc.phm.mservice.model.calculator.impl.DBAccess;
import kd.mmc.phm.mservice.model.calculator.impl.Division;
import kd.mmc.phm.mservice.model.calculator.impl.ExtractRoot;
import kd.mmc.phm.mservice.model.calculator.impl.IGroupRowsResolver;
import kd.mmc.phm.mservice.model.calculator.impl.Logarithm;
import kd.mmc.phm.mservice.model.calculator.impl.Max;
import kd.mmc.phm.mservice.model.calculator.impl.Min;
import kd.mmc.phm.mservice.model.calculator.impl.Sum;
import kd.mmc.phm.mservice.model.calculator.impl.group.Group;
import kd.mmc.phm.mservice.model.calculator.impl.join.InnerJoin;
import kd.mmc.phm.mservice.model.calculator.impl.join.LeftJoin;
import kd.mmc.phm.mservice.model.calculator.impl.join.RightJoin;
import kd.mmc.phm.mservice.model.calculator.impl.select.RowSelect;
import kd.mmc.phm.mservice.model.calculator.impl.sort.Sort;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.CompareOperator;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.AbstractFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.DateFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.DecimalFilterNode;
import kd.mmc.phm.mservice.model.filter.impl.TextFilterNode;
import kd.mmc.phm.mservice.utils.Utils;

/** The rules the calculation nodes rest on, each run through a CalcEnv as the runner does. */
public class CalculatorRulesTest {
	private static final DBRoute PHM = DBRoute.of("phm");
	/**
	 * A and B rename their keys KA and KB and sort by value, so A's rows run fv 1 (K1), 2 (K2), 3
	 * (K3), 5 (K1) and B's run 10 (K1), 20 (K2), 40 (K4).
	 */
	private static final String A = "SELECT fk AS ka, fv, fd FROM t_keyed_values ORDER BY fv";
	private static final String B = "SELECT fk AS kb, fw FROM t_keyed_weights ORDER BY fw";

	@BeforeClass
	public static void boot() {
		TestHost.boot("CREATE TABLE t_keyed_values (fk VARCHAR(5), fv DECIMAL(10,2), fd DATE)",
				"INSERT INTO t_keyed_values VALUES ('K1',1,'2024-01-01'), ('K2',2,'2024-01-02'), ('K3',3,NULL), ('K1',5,'2024-01-03')",
				"CREATE TABLE t_keyed_weights (fk VARCHAR(5), fw DECIMAL(10,2))", "INSERT INTO t_keyed_weights VALUES ('K1',10), ('K2',20), ('K4',40)");
	}

	@Test
	public void joinsMatchTheSettingsColumnToTheOtherTablesColumn() {
		// The column is on the first input, and the value names the second input's column.
		CompareSetting key = setting(CompareOperator.EQUAL, "KA", "KB");
		DBAccess a = db("a", A);
		DBAccess b = db("b", B);
		Map<String, Serializable> r = calc(param(new LeftJoin("left", "", new CompareSetting[] { key }), a, b),
				param(new InnerJoin("inner", "", new CompareSetting[] { key }), a, b), param(new RightJoin("right", "", new CompareSetting[] { key }), a, b));
		// Left keeps all four A rows in A's order, with a null weight for K3; inner drops K3;
		// right follows B's order, so both K1 rows come before K2 and unmatched K4 gives null KA
		// and FV with 40.
		assertEquals("K1 1 10|K2 2 20|K3 3 null|K1 5 10|", text(r.get("left"), "KA", "FV", "FW"));
		assertEquals("K1 1 10|K2 2 20|K1 5 10|", text(r.get("inner"), "KA", "FV", "FW"));
		assertEquals("K1 1 10|K1 5 10|K2 2 20|null null 40|", text(r.get("right"), "KA", "FV", "FW"));
	}

	@Test
	public void groupsAggregateAndSortsOrder() {
		// Each resolver aggregates FV per ka group, and the sort on ka fixes the order of the
		// groups.
		IGroupRowsResolver[] resolvers = { new Average("AVG"), new Sum("SUM"), new Min("MIN"), new Max("MAX"), new Count("COUNT") };
		// Five group trees plus four trees that only sort: nine roots.
		ICalculator[] roots = new ICalculator[resolvers.length + 4];
		DBAccess a = db("a", A);
		for (int i = 0; i < resolvers.length; i++) {
			HashMap<String, IGroupRowsResolver> aggregate = new HashMap<>();
			aggregate.put("FV", resolvers[i]);
			roots[i] = param(new Sort("g" + i, Arrays.asList(new KV<>("ka", true))), param(new Group("group" + i, aggregate, new String[] { "ka" }), a));
		}
		// FV descending gives 5, 3, 2, 1.
		roots[5] = param(new Sort("desc", Arrays.asList(new KV<>("FV", false))), a);
		// KA ascending, then FV descending within a key, so K1 5 comes before K1 1.
		roots[6] = param(new Sort("two", Arrays.asList(new KV<>("KA", true), new KV<>("FV", false))), a);
		// K3's FD is null in the second sort column; ('K1','11') and ('K11','1') are two groups
		roots[7] = param(new Sort("nulls", Arrays.asList(new KV<>("KA", true), new KV<>("FD", true))), a);
		HashMap<String, IGroupRowsResolver> sum = new HashMap<>();
		sum.put("FV", new Sum("SUM"));
		// Joined end to end, the key pairs 'K1','11' and 'K11','1' would both read K111, yet they
		// stay two groups with sums 1 and 2.
		roots[8] = param(new Sort("pairs", Arrays.asList(new KV<>("KA", true))), param(new Group("pair", sum, new String[] { "ka", "kb" }),
				db("p", "SELECT 'K1' AS ka, '11' AS kb, 1 AS fv UNION ALL SELECT 'K11', '1', 2")));
		Map<String, Serializable> r = calc(roots);
		// For K1 with FV 1 and 5: average 3, sum 6, min 1, max 5, count 2; K2 and K3 have one row
		// each.
		String[] expected = { "K1 3|K2 2|K3 3|", "K1 6|K2 2|K3 3|", "K1 1|K2 2|K3 3|", "K1 5|K2 2|K3 3|", "K1 2|K2 1|K3 1|" };
		for (int i = 0; i < resolvers.length; i++) {
			assertEquals(expected[i], text(r.get("g" + i), "KA", "FV"));
		}
		assertEquals("5|3|2|1|", text(r.get("desc"), "FV"));
		assertEquals("K1 5|K1 1|K2 2|K3 3|", text(r.get("two"), "KA", "FV"));
		// K1's dates 01-01 and 01-03 order its FV as 1 then 5, and K3's null date does not break
		// the sort.
		assertEquals("K1 1|K1 5|K2 2|K3 3|", text(r.get("nulls"), "KA", "FV"));
		assertEquals("K1 11 1|K11 1 2|", text(r.get("pairs"), "KA", "KB", "FV"));
	}

	@Test
	public void matrixFiltersCompareByEachOperator() {
		// The rows in fv order 1, 2, 3, 5; each filter returns the rows that match.
		DBRows rows = (DBRows) calc(db("fa", A)).get("fa");
		BigDecimal two = new BigDecimal("2.0");
		// Each operator string is parsed and compared against 2.0 on fv, e.g. ">" keeps 3 and 5;
		// "<=" gives 2 before 1.
		String[][] cases = { { "=", "2|" }, { "!=", "1|3|5|" }, { ">", "3|5|" }, { ">=", "2|3|5|" }, { "<", "1|" }, { "<=", "2|1|" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], text(rows.filter(two, setting(CompareOperator.parseStr(c[0]), "fv", null)), "FV"));
		}
		// LIKE matches a substring: '1' occurs in K1, so FV 1 and 5, and '2024' occurs in every
		// date that is not null.
		assertEquals("1|5|", text(rows.filter("1", setting(CompareOperator.parseStr("LIKE"), "ka", null)), "FV"));
		assertEquals("1|2|5|", text(rows.filter("2024", setting(CompareOperator.parseStr("LIKE"), "fd", null)), "FV"));
		// The parse accepts "is  null" with a double space and "ISNOTNULL" without spaces; both
		// ignore the null value.
		assertEquals("3|", text(rows.filter(null, setting(CompareOperator.parseStr("is  null"), "fd", null)), "FV"));
		assertEquals("1|2|5|", text(rows.filter(null, setting(CompareOperator.parseStr("ISNOTNULL"), "fd", null)), "FV"));
	}

	@Test
	public void rowSelectMasksCombineTheSettingsRows() {
		DBAccess a = db("a", A);
		// a row set named twice in a mask is the same set both times
		CompareSetting[] three = { setting(CompareOperator.EQUAL, "KA", "K1"), setting(CompareOperator.LESS, "FV", "4"), setting(CompareOperator.GREATER, "FV", "1") };
		// @rowN stands for the rows matching setting N: KA=K2 gives 2 and FV>4 gives 5, and or
		// lists them in source order.
		Map<String, Serializable> r = calc(param(new RowSelect("or", "@row0 or @row1",
				new CompareSetting[] { setting(CompareOperator.EQUAL, "KA", "K2"), setting(CompareOperator.GREATER, "FV", "4") }), a),
				param(new RowSelect("nested", " ( @row0 or @row1) and @row2", new CompareSetting[] { setting(CompareOperator.EQUAL, "KA", "K1"),
						setting(CompareOperator.EQUAL, "KA", "K3"), setting(CompareOperator.LESS, "FV", "4") }), a),
				param(new RowSelect("twice", "(@row0 and @row1) or (@row0 and @row2)", three), a), param(new RowSelect("again", "(@row0 or @row1) and @row1", three), a));
		assertEquals("K2 2|K1 5|", text(r.get("or"), "KA", "FV"));
		// (K1 or K3) and FV<4 keeps K1 1 and K3 3 and drops K1 5.
		assertEquals("K1 1|K3 3|", text(r.get("nested"), "KA", "FV"));
		// K1 and FV<4 gives 1, K1 and FV>1 gives 5, and their union is both K1 rows.
		assertEquals("K1 1|K1 5|", text(r.get("twice"), "KA", "FV"));
		// (K1 or FV<4) and FV<4 reduces to FV<4: rows 1, 2, 3.
		assertEquals("K1 1|K2 2|K3 3|", text(r.get("again"), "KA", "FV"));
	}

	@Test
	public void matrixRowsAndIndexHoldThroughGrowthUnionSortAndCombine() {
		Matrix m = new Matrix();
		m.setCell(0, 0, "b");
		m.setCell(1, 0, "c");
		m.setCell(2, 0, "a");
		m.setCell(3, 12, "x"); // past the row's and the index's growth; rows 0-2 stay shorter
		// Only row 2 holds "a" in column 0, even after the growth.
		assertEquals(1, m.filter("a", 0, CompareOperator.EQUAL).getShape()[0]);
		Matrix small = new Matrix();
		small.setCell(0, 0, "a");
		small.union(m); // leaves m's index as it was
		assertEquals(1, m.filter("a", 0, CompareOperator.EQUAL).getShape()[0]);
		m.refreshStatistics(); // builds the index anew
		assertEquals(1, m.filter("a", 0, CompareOperator.EQUAL).getShape()[0]);
		// false sorts descending, so "c", "b", "a" come before row 3, whose column 0 is empty.
		ArrayList<KV<Integer, Boolean>> byFirst = new ArrayList<>(Arrays.asList(new KV<>(0, false)));
		// sort, and() and or() results are indexed and map source rows to their own as filters do
		Matrix sorted = m.sortBy(byFirst);
		// The filter run over the sorted matrix still finds "b".
		assertEquals("b", sorted.filter("b", 0, CompareOperator.EQUAL).getCell(0, 0));
		assertEquals("a", sorted.and(m.filter("a", 0, CompareOperator.EQUAL)).filter("a", 0, CompareOperator.EQUAL).getCell(0, 0));
		// or of the "a" and "b" filters gives two rows, which then still sort.
		assertEquals(2, m.filter("a", 0, CompareOperator.EQUAL).or(m.filter("b", 0, CompareOperator.EQUAL)).sortBy(byFirst).getShape()[0]);
		// Row 2500 grows the matrix far beyond row 3, and the rows in between read null.
		m.setCell(2500, 0, "z");
		assertEquals(null, m.getCell(2400, 0));
	}

	@Test
	public void filterNodesTurnTheirValuesIntoTheComparedType() {
		DBAccess a = db("filtered", A);
		AbstractFilterNode decimal = new DecimalFilterNode("dec");
		// CEILING keeps FV up to 3, i.e. 1, 2, 3; FLOOR keeps dates from 2024-01-02, i.e. FV 2 and
		// 5; only K2 meets both, and the text node with an empty value filters nothing. The last
		// argument names node "filtered".
		decimal.setApplySettings(new CompareSetting[] { setting(CompareOperator.CEILING, "FV", null, "filtered") });
		// The padded " 3 " still works once turned into a decimal.
		decimal.setValue(" 3 ");
		AbstractFilterNode date = new DateFilterNode("date");
		date.setApplySettings(new CompareSetting[] { setting(CompareOperator.FLOOR, "FD", null, "filtered") });
		date.setValue("2024-01-02");
		AbstractFilterNode unset = new TextFilterNode("unset");
		unset.setApplySettings(new CompareSetting[] { setting(CompareOperator.EQUAL, "KA", null, "filtered") });
		unset.setValue("");
		HashMap<String, ICalculator> roots = new HashMap<>();
		roots.put("a", a);
		CalcEnv env = new CalcEnv(IntegrateFactory.createEnv("3091"), roots);
		// A no-op callback just computes a, so that cacheLatestResult has a result to filter.
		env.calc(root -> {
		});
		StringBuilder seen = new StringBuilder();
		// The filters apply to what the callback sees; a's own stored result keeps all four rows,
		// as the next assert shows.
		env.cacheLatestResult(root -> seen.append(text(root.getLatestResult(env), "KA")), new IFilterNode[] { decimal, date, unset });
		assertEquals("K2|", seen.toString());
		assertEquals(4, ((DBRows) a.getLatestResult(env)).getDatas().getShape()[0]);
	}

	@Test
	public void formulaSyntaxErrorsFailToBuildTheNode() {
		// An unclosed quote, an unclosed bracket, an unknown operator and a missing operand each
		// make addCalcColumn throw with the column name and the formula.
		for (String bad : new String[] { "'open", "(FV + 1", "FV $ 2", "FV *" }) {
			try {
				db("x", A).addCalcColumn("X", bad);
				fail(bad);
			} catch (KDBizException e) {
				assertEquals("构造节点失败：X , " + bad, e.getMessage());
			}
		}
	}

	@Test
	public void divisionLogarithmAndRootOnScalarsAndRows() {
		DBAccess a = db("a", A);
		Const two = num("2");
		Map<String, Serializable> r = calc(param(new Division("d1"), num("10"), num("4")), param(new Division("d2"), a, two),
				param(new Division("d3"), a, db("b", B)), param(new Division("d4"), num("10"), a), param(new Division("d5"), num("1"), num("0")),
				param(new Logarithm("l1"), two, num("8")), param(new Logarithm("l2"), db("v", "SELECT fv FROM t_keyed_values ORDER BY fv"), num("16")),
				param(new ExtractRoot("e1"), num("27"), num("3")), param(new ExtractRoot("e2"), a, two),
				param(new Division("d6"), db("ten", "SELECT 10 AS fv"), num("3")), param(new Division("d7"), db("ten", "SELECT 10 AS fv"), db("three", "SELECT 3 AS fv")));
		// Two scalars give a Double: 10 / 4 = 2.5.
		assertEquals(2.5, r.get("d1"));
		// quotients that do not terminate: 16 digits
		assertEquals(new BigDecimal("3.333333333333333"), ((DBRows) r.get("d6")).getDatas().getCell(0, 0));
		assertEquals(new BigDecimal("3.333333333333333"), ((DBRows) r.get("d7")).getDatas().getCell(0, 0));
		// Each FV of a is halved: 1, 2, 3, 5 give 0.5, 1, 1.5, 2.5.
		assertEquals("0.5 0|1 0|1.5 0|2.5 0|", text(r.get("d2"), "FV", "KA"));
		// Row by row against B: 1/10, 2/20 and 3/40 = 0.075; A's fourth row has no partner and is
		// not in the result.
		assertEquals("0.1|0.1|0.075|", text(r.get("d3"), "FV"));
		// 10 divided by each FV: 10, 5, 3.3333, 2.
		assertEquals("10|5|3.3333|2|", text(r.get("d4"), "FV"));
		// 1 / 0 on scalars gives infinity, not an exception.
		assertTrue(Double.isInfinite((Double) r.get("d5")));
		// The first param is the base: log base 2 of 8 is 3.
		assertEquals(3.0, (Double) r.get("l1"), 1e-9);
		// Log base FV of 16: base 1 gives Infinity, which text does not round, then 4, 2.5237 and
		// 1.7227.
		assertEquals("Infinity|4|2.5237|1.7227|", text(r.get("l2"), "FV"));
		// The first param is the radicand and the second the degree: the cube root of 27 is 3.
		assertEquals(new BigDecimal("3"), r.get("e1"));
		// Square roots of 1, 2, 3 and 5.
		assertEquals("1|1.4142|1.7321|2.2361|", text(r.get("e2"), "FV"));
		try {
			calc(new Division("none"));
			fail();
		} catch (KDBizException e) {
			// A Division with no params fails, and the message names the count it needs.
			assertTrue(e.getMessage(), e.getMessage().contains("Division node needs 1 param."));
		}
	}

	@Test
	public void demoFileRowsAreRead() throws Exception {
		Path file = Files.createTempFile("demo", ".txt");
		// Line one gives the labels, line two the types, then tab-separated rows; k2's empty
		// fields read as null.
		Files.write(file, ("KEY\tQTY\tDAY\tAT\tCLOCK\nSTRING\tDECIMAL\tDATE\tDATETIME\tTIME\nk1\t1.5\t2024-01-01\t2024-03-02 12:10:00\t12:10:00\n"
				+ "k2\t\t2024-01-02\t\t\n").getBytes(StandardCharsets.UTF_8));
		// DATE and TIME come back as full timestamps: the date at midnight, and the time on
		// 1970-01-01.
		assertEquals("k1 1.5 2024-01-01 00:00:00 2024-03-02 12:10:00 1970-01-01 12:10:00|k2 null 2024-01-02 00:00:00 null null|",
				text(calc(new DBAccess("demo", file.toString())).get("demo"), "KEY", "QTY", "DAY", "AT", "CLOCK"));
		Files.delete(file);
	}

	/**
	 * Roots are keyed by id, so a repeated id replaces the earlier root; results keep the order in
	 * which the runner reports them.
	 */
	private static Map<String, Serializable> calc(ICalculator... roots) {
		HashMap<String, ICalculator> map = new HashMap<>();
		for (ICalculator root : roots) {
			map.put(root.getId(), root);
		}
		CalcEnv env = new CalcEnv(IntegrateFactory.createEnv("3090"), map);
		Map<String, Serializable> results = new LinkedHashMap<>();
		env.calc(root -> results.put(root.getId(), root.getLatestResult(env)));
		return results;
	}

	private static ICalculator param(ICalculator node, ICalculator... params) {
		// Inputs are set in order, which matters for Division, Logarithm and ExtractRoot and for
		// which side a join keeps.
		node.setParams(params);
		return node;
	}

	private static DBAccess db(String id, String sql) {
		return new DBAccess(id, PHM, sql);
	}

	private static Const num(String value) {
		// A random id keeps every constant distinct from every other node, even when a tree reuses
		// one.
		return new Const(UUID.randomUUID().toString(), new BigDecimal(value));
	}

	private static CompareSetting setting(CompareOperator op, String col, String value, String... target) {
		// The target names the node a filter node applies the setting to; it is null when none is
		// given.
		CompareSetting s = new CompareSetting(op, col, target.length == 0 ? null : target[0]);
		s.setValue(value);
		return s;
	}

	/** The given columns of each row, numbers to 4 places: "a b|c d|". */
	private static String text(Serializable result, String... labels) {
		DBRows rows = (DBRows) result;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getDatas().getShape()[0]; i++) {
			for (int j = 0; j < labels.length; j++) {
				// Each cell is found by label through getColIdx.
				Serializable v = rows.getDatas().getCell(i, rows.getColIdx(labels[j]));
				// Finite numbers are rounded HALF_UP to 4 places, so 10/3 shows as 3.3333, while
				// infinities and non-numbers pass through unchanged.
				v = v instanceof Number && Double.isFinite(((Number) v).doubleValue()) ? new BigDecimal(v.toString()).setScale(4, RoundingMode.HALF_UP) : v;
				sb.append(Utils.toString(v)).append(j < labels.length - 1 ? " " : "|");
			}
		}
		return sb.toString();
	}
}
