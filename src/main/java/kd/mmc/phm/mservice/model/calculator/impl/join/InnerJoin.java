/*
 * Follows the same two-parameter flow as LeftJoin, except that join passes the unchanged settings
 * and a new empty list to DBRows.innerJoin.
 */
package kd.mmc.phm.mservice.model.calculator.impl.join;

import java.util.ArrayList;

import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.filter.CompareSetting;

/**
 * 内连接：第一个参数为主表，第二个为关联表；比较设置的列属主表，值为关联表的列
 */
public class InnerJoin extends LeftJoin {

	public InnerJoin(String id, String expression, CompareSetting[] settings) {
		super(id, expression, settings);
	}

	@Override
	protected DBRows join(DBRows left, DBRows right) {
		return left.innerJoin(right, new ArrayList<>(), settings);
	}
}
