// Stands in for the host platform: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		params.addAll(Arrays.asList(values));
		return this;
	}

	public SqlBuilder appendIn(String col, List<?> values) {
		return appendIn(col, values.toArray());
	}

	public SqlBuilder appendIn(String col, Object[] values) {
		sql.append(col).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
		params.addAll(Arrays.asList(values));
		return this;
	}

	public SqlBuilder appendSqlBuilder(SqlBuilder other) {
		sql.append(other.sql);
		params.addAll(other.params);
		return this;
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		return params.toArray();
	}
}
