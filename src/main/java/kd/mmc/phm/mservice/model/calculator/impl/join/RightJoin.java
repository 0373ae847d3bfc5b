/*
 * Right join over the same two parameters: join builds a swapped copy of every compare setting and
 * passes the copies to DBRows.rightJoin.
 */
package kd.mmc.phm.mservice.model.calculator.impl.join;

import java.util.ArrayList;

import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.filter.CompareSetting;

/**
 * 右连接：第一个参数为主表，第二个为关联表；比较设置的列属主表，值为关联表的列
 */
public class RightJoin extends LeftJoin {

	public RightJoin(String id, String expression, CompareSetting[] settings) {
		super(id, expression, settings);
	}

	@Override
	protected DBRows join(DBRows left, DBRows right) {
		// 右连接以关联表的行驱动，比较设置的列与值随之互换
		CompareSetting[] swapped = new CompareSetting[settings.length];
		for (int i = 0; i < settings.length; i++) {
			// Each copy keeps op, takes the original value as its column and, on the next line,
			// the original col as its value. For example, col O.FMAT with value M.FMAT becomes col
			// M.FMAT with value O.FMAT. The original array is untouched, so every run starts from
			// the same settings.
			swapped[i] = new CompareSetting(settings[i].getOp(), settings[i].getValue(), null);
			swapped[i].setValue(settings[i].getCol());
		}
		return left.rightJoin(right, new ArrayList<>(), swapped);
	}
}
