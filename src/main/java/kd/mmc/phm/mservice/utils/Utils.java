/*
 * Static helpers for the calculation service: a canonical text form of values for index keys,
 * tab-joined list text, and this host's address.
 */
package kd.mmc.phm.mservice.utils;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 计算服务通用工具
 */
public class Utils {

	/**
	 * 值的文本形式，用作数据索引的键：数值去掉末尾的 0，日期为 yyyy-MM-dd HH:mm:ss
	 */
	public static String toString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			// Trailing zeros are stripped so that equal numbers of different scale share a key:
			// 10.00 and 1E+1 both give "10".
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		// Doubles and floats go through BigDecimal.valueOf, so 2.50 gives "2.5". NaN and
		// infinities skip this branch and print as "NaN" or "Infinity".
		if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue())) {
			return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Date) {
			// Dates are formatted to the second in the default time zone, so two dates differing
			// only in milliseconds share a key.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value.toString();
	}

	/**
	 * 列表各项以制表符分隔，与 Matrix 的文本形式对齐
	 */
	public static String formatListContent(List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			// Every item, including the last, is followed by a tab, and an empty list gives "".
			sb.append(item).append('\t');
		}
		return sb.toString();
	}

	/**
	 * 本机地址；主机名无法解析时为回环地址
	 */
	public static String getIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// Falls back to the loopback address when the local host name cannot be resolved.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
