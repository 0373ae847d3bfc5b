// Stands in for the host platform: converts a value to String, Long, Integer, BigDecimal, Boolean or Date.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {
	public static Object convert(Object v, Class<?> target, boolean nullable) {
		if (v == null || target.isInstance(v) && !(v instanceof Date && v.getClass() != Date.class)) {
			return v;
		}
		String s = v.toString().trim();
		if (target == String.class) {
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		} else if (target == Long.class) {
			return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? null : new BigDecimal(s).longValue();
		} else if (target == Integer.class) {
			return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? null : new BigDecimal(s).intValue();
		} else if (target == BigDecimal.class) {
			return s.isEmpty() ? null : new BigDecimal(s);
		} else if (target == Boolean.class) {
			return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
		} else if (target == Date.class) {
			if (v instanceof Date || v instanceof Number) {
				return new Date(v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue());
			}
			try {
				return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return v;
	}
}
