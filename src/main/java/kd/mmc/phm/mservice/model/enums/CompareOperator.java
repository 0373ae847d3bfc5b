/*
 * Comparison operators, each with the text spellings it accepts. parseStr turns query-condition
 * text into an operator, accepting either a spelling or the constant name.
 */
package kd.mmc.phm.mservice.model.enums;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 比较运算符；FLOOR 为大于等于，CEILING 为小于等于
 */
public enum CompareOperator {
	EQUAL("=", "=="), NOTEQUAL("!=", "<>"), GREATER(">"), CEILING("<="), LESS("<"), FLOOR(">="), LIKE("like"),
	ISNOTNULL("is not null"), ISNULL("is null");

	private final String[] texts;

	CompareOperator(String... texts) {
		this.texts = texts;
	}

	/**
	 * 由查询条件中的运算符文本（或常量名，不区分大小写）得到运算符
	 */
	public static CompareOperator parseStr(String str) {
		// The input is trimmed and inner runs of whitespace collapse to one space, so "is   not
		// null" matches ISNOTNULL. A null input becomes empty text, matches nothing and so reaches
		// the throw below.
		String text = str == null ? "" : str.trim().replaceAll("\\s+", " ");
		for (CompareOperator op : values()) {
			if (op.name().equalsIgnoreCase(text)) {
				return op;
			}
			// Texts are matched whole, so ">=" never resolves to GREATER; "==" and "<>" are
			// aliases of EQUAL and NOTEQUAL.
			for (String t : op.texts) {
				if (t.equalsIgnoreCase(text)) {
					return op;
				}
			}
		}
		throw new KDBizException(new ErrorCode("UNKNOWN_COMPARE_OPERATOR", str));
	}
}
