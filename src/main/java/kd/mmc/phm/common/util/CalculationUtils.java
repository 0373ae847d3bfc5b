/*
 * Numeric text check applied to strings before they are parsed as numbers.
 */
package kd.mmc.phm.common.util;

import java.util.regex.Pattern;

/**
 * 计算工具
 */
public class CalculationUtils {

	/**
	 * Accepts an optional sign, forms such as 12, 12. and .5, and an exponent such as 1e-3;
	 * thousands separators are not accepted.
	 */
	private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/** 是否为数字文本（BigDecimal 与 Double 均可解析） */
	public static boolean isNumeric(String str) {
		// Surrounding whitespace is ignored, and null gives false.
		return str != null && NUMERIC.matcher(str.trim()).matches();
	}
}
