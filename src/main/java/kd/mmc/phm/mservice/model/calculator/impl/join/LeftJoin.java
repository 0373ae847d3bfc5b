/*
 * Joins two DBRows parameters: calc reads the main table from params[0] and the linked table from
 * params[1], then hands both to join. Subclasses override join to choose the join kind. The
 * settings pair each main-table column with a linked-table column under an operator and are kept
 * as given for every run.
 */
package kd.mmc.phm.mservice.model.calculator.impl.join;

import java.util.ArrayList;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.AbstractCalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.mservice.model.filter.CompareSetting;

/**
 * 左连接：第一个参数为主表，第二个为关联表；比较设置的列属主表，值为关联表的列
 */
public class LeftJoin extends AbstractCalculator {

	/**
	 * This field is protected so subclasses can read it; RightJoin builds swapped copies instead
	 * of editing these objects.
	 */
	protected CompareSetting[] settings;

	public LeftJoin(String id, String expression, CompareSetting[] settings) {
		super(id);
		this.vt = VType.DBROWS;
		this.settings = settings;
	}

	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
		// Parameter order fixes the roles: params[0] is always the main table and params[1] the
		// linked one, so swapping the parameters swaps the tables.
		DBRows left = (DBRows) params[0].getLatestResult(env);
		DBRows right = (DBRows) params[1].getLatestResult(env);
		result = join(left, right);
	}

	/**
	 * The default join kind is a left join, and a new empty list is passed on each call.
	 */
	protected DBRows join(DBRows left, DBRows right) {
		return left.leftJoin(right, new ArrayList<>(), settings);
	}

	@Override
	protected void validateParams(ICalculator... params) {
		if (params == null || params.length != 2) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 2 params.", getClass().getSimpleName()) });
		}
	}
}
