// Stands in for the host platform: a filter on a (dotted) property, with the filters and-ed to it; evaluated on loaded objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {
	private final String property;
	private final String op;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String op, Object value) {
		this.property = property;
		this.op = op.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter and(String property, String op, Object value) {
		return and(new QFilter(property, op, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public List<String> getProperties() {
		List<String> props = new ArrayList<>();
		props.add(property);
		ands.forEach(f -> props.addAll(f.getProperties()));
		return props;
	}

	/** Whether the values that the function gives for the properties pass this filter and those and-ed to it. */
	public boolean test(Function<String, Object> values) {
		Object v = values.apply(property);
		boolean ok;
		switch (op) {
		case "=":
			ok = compare(v, value) == 0;
			break;
		case "in":
			ok = ((Collection<?>) value).stream().anyMatch(x -> compare(v, x) == 0);
			break;
		default:
			throw new UnsupportedOperationException(op);
		}
		return ok && ands.stream().allMatch(f -> f.test(values));
	}

	/** Numbers (and dates, as millis) by value, anything else by its text; null first. */
	private static int compare(Object a, Object b) {
		a = a instanceof Date ? ((Date) a).getTime() : a;
		b = b instanceof Date ? ((Date) b).getTime() : b;
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		} else if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
