/*
 * Value types for node results and data columns; fromValue maps java.sql.Types codes onto the
 * column types among them.
 */
package kd.mmc.phm.mservice.model.enums;

import java.sql.Types;

/**
 * 计算节点结果及数据列的值类型
 */
public enum VType {
	DECIMAL, DBROWS, DATE, DATETIME, TIME, STRING, ERROR, BIGINT, TABLEFIELD, TIMESTAMP;

	/**
	 * 由 java.sql.Types 得到列类型，未列出的类型按 STRING 处理
	 */
	public static VType fromValue(int sqlType) {
		// Only DECIMAL, BIGINT, DATE, TIME, TIMESTAMP and STRING can come out of this switch.
		// Floating types such as DOUBLE count as DECIMAL and INTEGER counts as BIGINT, while
		// DBROWS, DATETIME, TABLEFIELD and ERROR are never returned.
		switch (sqlType) {
		case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return DECIMAL;
		case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			return BIGINT;
		case Types.DATE:
			return DATE;
		case Types.TIME: case Types.TIME_WITH_TIMEZONE:
			return TIME;
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return TIMESTAMP;
		default:
			return STRING;
		}
	}
}
