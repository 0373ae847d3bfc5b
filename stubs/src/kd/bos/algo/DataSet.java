// Stands in for the host platform: rows read at once, iterated once.
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final Iterator<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows.iterator();
	}

	public static DataSet of(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		String[] names = new String[md.getColumnCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = md.getColumnLabel(i + 1);
		}
		List<Row> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				values[i] = rs.getObject(i + 1) instanceof Clob ? rs.getString(i + 1) : rs.getObject(i + 1);
			}
			rows.add(new Row(names, values));
		}
		return new DataSet(rows);
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Row next() {
		return rows.next();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows;
	}

	/**
	 * Has an empty body here, since every row is already held in memory, whereas the platform's
	 * DataSet releases its resources when closed.
	 */
	@Override
	public void close() {
	}
}
