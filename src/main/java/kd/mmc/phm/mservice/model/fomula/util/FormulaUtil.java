package kd.mmc.phm.mservice.model.fomula.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for formula evaluation. The two set operations return a new set, and both convert
 * overloads throw on type pairs they do not handle.
 */
public class FormulaUtil {

    /**
     * 当前时间清理0点，得到当天的Calendar对象，含时区
     * 
     * @return
     */
    public static Calendar createCalendar() {
        // Uses the JVM default time zone and locale. Only the time-of-day fields are reset, so the
        // date stays today.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Compares year, month and day, each read in that calendar's own time zone. Two nulls are
     * equal.
     */
    public static boolean dateEquals(Calendar d1, Calendar d2) {
        if ((d1 == null && d2 != null) || (d1 != null && d2 == null)) {
            return false;
        }
        if (d1 == null && d2 == null) {
            return true;
        }
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) && d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)
                && d1.get(Calendar.DAY_OF_MONTH) == d2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 对方返回的Booelan不确定，如果是数字只有非0才是true
     * 
     * @param src
     * @param defaultValue
     * @return
     */
    public static Boolean convert(Object src, Boolean defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if (src instanceof Boolean) {
            return (Boolean)src;
        }
        // Numbers go through the generic convert with a BigDecimal default. That handles BigDecimal,
        // Integer and Long; any other Number type throws.
        if (src instanceof Number) {
            BigDecimal result = convert(src, BigDecimal.ZERO);
            if (result.signum() == 0) {
                return false;
            } else {
                return true;
            }
        }
        // Any other non-null object, including any String, counts as true.
        return true;// default
    }
    
    /**
     * 判断是否为真的
     * @param val
     * @return
     */
    public static boolean isTrue(Object val) {
        if (val == null) {
            return false;
        }
        if (val instanceof Boolean) {
            return (Boolean)val;
        }
        String literal = String.valueOf(val);
        // Only the text "false" (any case) and exactly "0" are false. "0.0", "" and BigDecimal
        // 0.00 all count as true.
        if ("false".equalsIgnoreCase(literal) || "0".equals(literal)) {
            return false;
        }
        return true;
    }
    
    public static boolean isEmpty(List<?> collection) {
        return collection == null || collection.isEmpty();
    }
    
    @SafeVarargs
    public static <T> HashSet<T> array2Set(T... values) {
        HashSet<T> set = new HashSet<>();
        for (T value : values) {
            set.add(value);
        }
        return set;
    }
    
    public static <T> HashSet<T> array2Set(List<T> values) {
        HashSet<T> set = new HashSet<>(values);
        return set;
    }
    
    /**
     * Intersection in a copy of the smaller argument (src0 when sizes are equal), which loses every
     * item not in the larger one and is then returned. The arguments stay as they are.
     */
    public static Collection<Integer> and(Collection<Integer> src0, Collection<Integer> src1) {
        Collection<Integer> max = src0.size() > src1.size() ? src0 : src1;
        Collection<Integer> min = new HashSet<>(src0.size() > src1.size() ? src1 : src0);
        HashSet<Object> set = new HashSet<>();
        set.addAll(max);
        Iterator<Integer> iter = min.iterator();
        while(iter.hasNext()) {
            Integer item = iter.next();
            if (! set.contains(item)) {
                iter.remove();
            }
        }
        return min;
    }

    /**
     * Union in a copy of the larger argument (src1 when sizes are equal): items of the smaller one
     * that it lacks are added, and the copy is returned. The arguments stay as they are.
     */
    public static Collection<Integer> or(Collection<Integer> src0, Collection<Integer> src1) {
        Collection<Integer> max = new HashSet<>(src0.size() > src1.size() ? src0 : src1);
        Collection<Integer> min = src0.size() > src1.size() ? src1 : src0;
        HashSet<Object> set = new HashSet<>();
        set.addAll(max);
        Iterator<Integer> iter = min.iterator();
        while(iter.hasNext()) {
            Integer item = iter.next();
            if (! set.contains(item)) {
                max.add(item);
            }
        }
        return max;
    }
    /**
     * 类型转换
     * 
     * @param src
     * @param defaultValue
     * @return
     */
    public static <T> T convert(Object src, T defaultValue) {
        if (src == null) {
            return (defaultValue);
        }
        if (src instanceof BigDecimal) {
            if (defaultValue instanceof BigDecimal) {
                return (T)src;
            } else if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf(((BigDecimal)src).intValue());
            }
        } else if (src instanceof Integer) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal(((Integer)src).intValue());
            } else if (defaultValue instanceof Integer) {
                return (T)src;
            }
        } else if (src instanceof Long) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal(((Long)src).longValue());
            } else if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf(((Long)src).intValue());
            } else if (defaultValue instanceof Long) {
                return (T)src;
            }
        }else if (src instanceof String) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal((String)src);
            } else if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf((String)src);
            } else if (defaultValue instanceof Long) {
                return (T)Long.valueOf((String)src);
            }
        }
        throw new RuntimeException("unimplement number type.");
    }

}
