/*
 * DBAccess loads database rows as a DBRows result, taking them from a fixed SQL, from a SELECT
 * built out of the table, alias and collected columns, or from named demo data. The constructors
 * and appendCol fill cols and the alias sets; calc builds the SQL if needed, runs it, and copies
 * each result-set row into a Matrix. Calculated columns registered through addCalcColumn are
 * appended after the database columns and evaluated row by row. Each expression sees the column
 * positions, the column types and the current row's values. applyFilter then narrows the
 * thread-local VALUES to the rows matching a filter.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.IDynamicColumnAware;
import kd.mmc.phm.mservice.model.calculator.IFilterable;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;
import kd.mmc.phm.mservice.model.fomula.Expr;
import kd.mmc.phm.mservice.model.fomula.ExprContext;
import kd.mmc.phm.mservice.model.fomula.ParseException;

public class DBAccess extends AbstractCalculator implements IFilterable, IDynamicColumnAware {
	
	/**
	 * When empty, calc builds the SQL from cols and stores it here, so every later calc reuses
	 * that first query and columns appended afterwards do not reach it.
	 */
	private String dbSQL;
	
	private String demoDataName;
	
	private DBRoute dbRoute;
	
	/**
	 * Each entry is {colId, Expr}; list order fixes the calculated column positions, placed after
	 * the database columns.
	 */
	private ArrayList<Object[]> expressions = new ArrayList<>();
	
	private String tableName;
	private String tableAlias;
	// 要取的字段，格式：$ALIAS.$FIELD_NAME
	private final Set<String> cols = new HashSet<>(16);
	
	// sql中as 后的字段无需输出
	private final Set<String> notOutputFields = new HashSet<>(16);
	
	// 以别名为key 属性名property 为value
	private final Map<String, String> alias2Name = new HashMap<>(16);
	
	public DBAccess(String id, DBRoute dbRoute, String dbSQL) {
		super(id);
		this.dbRoute = dbRoute;
		this.dbSQL = dbSQL;
		this.vt = VType.DBROWS;
	}
	
	/**
	 * ONLY FOR DEMO
	 * @param id
	 * @param demoDataName
	 */
	public DBAccess(String id, String demoDataName) {
		super(id);
		this.demoDataName = demoDataName;
		this.vt = VType.DBROWS;
	}
	
	public DBAccess(String id, DBRoute dbRoute, String tableName, String tableAlias, String[] fields) {
		super(id);
		this.dbRoute = dbRoute;
		this.vt = VType.DBROWS;
		
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		
		for (String field : fields) {
			// Upper-casing keeps duplicates out of the set and lets the " AS " split in calc find
			// the keyword whatever its original case.
			cols.add(field.toUpperCase());
		}
	}
	
	/**
	 * Only a column not seen before is recorded; for "t.fnumber as num" the upper-cased alias NUM
	 * goes into notOutputFields.
	 */
	public void appendCol(String col) {
		col = col.toUpperCase();
		if (cols.add(col)) {
			String[] split = col.split(" AS ");
			if (split.length == 2) {
				notOutputFields.add(split[1]);
			}
		}
	}
	
	protected void calc(CalcEnv env, ICalculator... params) {
		if (StringUtils.isNotEmpty(demoDataName)) {
			this.result = DBRows.buildDemoDBRows(demoDataName);
			return;
		}
		
		if (StringUtils.isEmpty(dbSQL)) {
			StringBuilder sql = new StringBuilder("SELECT ");
			for (String col : cols) {
				String[] split = col.split(" AS ");
				if (split.length == 2) {
					// Maps the alias to the bare field name, e.g. "T.FNUMBER AS NUM" puts NUM ->
					// FNUMBER; the part before AS must be qualified as ALIAS.FIELD for the index 1
					// lookup.
					alias2Name.put(split[1].toUpperCase(), split[0].split("\\.")[1].toUpperCase());
				}
				
				sql.append(col).append(", ");
			}

			// Removes only the trailing comma and keeps its space, e.g. "SELECT A, B, " becomes
			// "SELECT A, B " before FROM is appended.
			sql.delete(sql.length() - 2, sql.length() - 1);
			
			sql.append(" FROM ");
			
			sql.append(tableName).append(" AS ").append(tableAlias).append("\r\n");
			
			dbSQL = sql.toString();
		}
		
		this.result = DB.query(dbRoute, dbSQL, rs -> {
			ResultSetMetaData rsmd = rs.getMetaData();
			// One slot per database column plus one per calculated column.
			String[] colLabels = new String[rsmd.getColumnCount() + expressions.size()];
			HashMap<String, VType> colTypes = new HashMap<>(16);
			
			HashMap<String, Integer> labelIndex = new HashMap<String, Integer>();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				String columnName = rsmd.getColumnLabel(i).toUpperCase();
				colLabels[i - 1] = columnName;
				labelIndex.put(columnName, i - 1);
				VType vType = VType.fromValue(rsmd.getColumnType(i));
				// A DECIMAL column with scale 0, such as a whole-number NUMBER, is typed BIGINT
				// instead.
				if (vType == VType.DECIMAL) {
					vType = rsmd.getScale(i) == 0 ? VType.BIGINT : vType;
				}
				colTypes.put(columnName, vType);
			}
			int colCount = rsmd.getColumnCount();
			for (int i = 0; i < expressions.size(); i++) {
				Object[] expression = expressions.get(i);
				String columnName = null;
				if (expression != null && expression.length > 0) {
					// The label of a calculated column is its colId, and its type is always
					// recorded as STRING, whatever the expression returns.
					columnName = expression[0].toString();
				}
				colLabels[colCount + i] = columnName;
				labelIndex.put(columnName, colCount + i);
				colTypes.put(columnName, VType.STRING);
			}
			
			Matrix m = new Matrix();
			int rowIdx = 0;
			while (rs.next()) {
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					// JDBC columns are 1-based while matrix columns are 0-based.
					m.setCell(rowIdx, i, (Serializable) rs.getObject(i + 1));
				}
				
				ExprContext ctx = new ExprContext();
				
				// Expressions address columns by property name, so a label found in alias2Name is
				// swapped for its field name; any other label is kept as it is.
				Map<String, Integer> newColLabelMap = Maps.newLinkedHashMapWithExpectedSize(labelIndex.size());
				for (Map.Entry<String, Integer> entry : labelIndex.entrySet()) {
					String fieldName = alias2Name.get(entry.getKey());
					if (fieldName == null) {
						fieldName = entry.getKey();
					}
					newColLabelMap.put(fieldName, entry.getValue());
				}
				
				ctx.addPreDefinedParam("colLabels", newColLabelMap);
				ctx.addPreDefinedParam("colTypes", colTypes);
				ctx.addPreDefinedParam("values", m.getRow(rowIdx));

				for (int i = 0; i < expressions.size(); i++) {
					Object[] expression = expressions.get(i);
					Expr expr = null;
					if (expression != null && expression.length > 1) {
						expr = (Expr) expression[1];
					}
					// A null Expr leaves that calculated cell unset.
					if (expr != null) {
						m.setCell(rowIdx, colCount + i, (Serializable) expr.execute(ctx));
					}
				}
				
				rowIdx++;
			}

			DBRows rows = new DBRows(m, colLabels);
			rows.setColTypes(colTypes);
			// Read-only views are handed out, so the sets stay owned by this calculator.
			rows.setNotOutputFields(Collections.unmodifiableSet(notOutputFields));
			rows.setAlias2Name(Collections.unmodifiableMap(alias2Name));
			return rows;
		});
	}
	
	/**
	 * The current thread's VALUES must hold DBRows; it is replaced by the subset matching the
	 * filter value under the given compare setting.
	 */
	public void applyFilter(IFilterNode filter, CompareSetting setting) {
		// Notice: you should know, where is the thread variable that returned when call 'get' method.
		DBRows all = (DBRows) VALUES.get();
		VALUES.set(all.filter(filter.getValue(), setting));
	}

	@Override
	protected void validateParams(ICalculator... params) {
		
	}
	
	public String getSQL() {
		// With the table constructor this returns null until calc has built the SQL.
		return dbSQL == null ? demoDataName : dbSQL;
	}

	@Override
	public void addCalcColumn(String colId, String expression) {
		// Parsing happens at registration, so a syntax error surfaces here as a KDBizException
		// carrying the column id and expression, not later during calc.
		Expr expr = null;
		try {
			expr = new Expr(expression);
		} catch (ParseException e) {
			e.printStackTrace();
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("构造节点失败：%s , %s", "DBAccess_0", "mmc-phm-mservice")), colId, expression);
		}
		expressions.add(new Object[]{colId, expr});
	}
}
