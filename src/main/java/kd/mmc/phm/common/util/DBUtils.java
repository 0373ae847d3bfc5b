/*
 * Runs one SQL statement on the phm database once for each parameter row.
 */
package kd.mmc.phm.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.mmc.phm.common.consts.CommonConsts;

/**
 * 数据库工具
 */
public class DBUtils {

	/** 按参数行逐行执行同一语句（phm 库） */
	public static void executeBatch(String sql, List<Object[]> params) {
		// Each row is a separate execute rather than a JDBC batch; an empty list runs nothing.
		for (Object[] param : params) {
			DB.execute(CommonConsts.ROUTE_PHM, new SqlBuilder().append(sql, param));
		}
	}
}
