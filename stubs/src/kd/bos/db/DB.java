// Stands in for the host platform: every route runs on one H2 database (system property phm.db.url), inside the thread's open transaction if any.
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {
	private static final String URL = System.getProperty("phm.db.url",
			"jdbc:h2:mem:phm;DB_CLOSE_DELAY=-1;MODE=MySQL;LOCK_TIMEOUT=10000");

	@FunctionalInterface
	public interface ResultSetHandler<T> {
		T handle(ResultSet rs) throws SQLException;
	}

	private interface Work<T> {
		T run(PreparedStatement ps) throws SQLException;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, new SqlBuilder().append(sql), handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return run(sql, ps -> {
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(labelled(rs));
			}
		});
	}

	public static int update(DBRoute route, SqlBuilder sql) {
		return run(sql, PreparedStatement::executeUpdate);
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return run(sql, PreparedStatement::execute);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return query(route, sql, DataSet::of);
	}

	public static Connection connect() {
		try {
			return DriverManager.getConnection(URL);
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public static KDException error(SQLException e) {
		return new KDException(e, new ErrorCode("bos.sql", "%s"), e.getMessage());
	}

	private static <T> T run(SqlBuilder sql, Work<T> work) {
		Connection tx = TX.current();
		try (Connection own = tx == null ? connect() : null;
				PreparedStatement ps = (tx == null ? own : tx).prepareStatement(sql.getSql())) {
			Object[] params = sql.getParams();
			for (int i = 0; i < params.length; i++) {
				Object p = params[i];
				ps.setObject(i + 1, p != null && p.getClass() == Date.class ? new Timestamp(((Date) p).getTime()) : p);
			}
			return work.run(ps);
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/** Columns are named as the query names them (their labels), as the host's driver reports them. */
	private static ResultSet labelled(ResultSet rs) {
		return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (p, m, a) -> {
			Object r = invoke(m, rs, a);
			if (!"getMetaData".equals(m.getName())) {
				return r;
			}
			Method label = ResultSetMetaData.class.getMethod("getColumnLabel", int.class);
			return Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class },
					(p2, m2, a2) -> invoke("getColumnName".equals(m2.getName()) ? label : m2, r, a2));
		});
	}

	private static Object invoke(Method m, Object target, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
