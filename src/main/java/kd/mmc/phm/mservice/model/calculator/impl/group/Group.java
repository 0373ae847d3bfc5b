/*
 * Groups the rows of its single DBRows parameter by a set of upper-cased column names and applies
 * the per-column resolvers, such as Max, Min or Sum, through executeGroupFunction. The constructor
 * copies the resolver map and normalizes the group columns once. Each calc then reads the
 * parameter's latest result for the env and stores the grouped rows as this node's DBROWS result.
 */
package kd.mmc.phm.mservice.model.calculator.impl.group;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.AbstractCalculator;
import kd.mmc.phm.mservice.model.calculator.impl.IGroupRowsResolver;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 分组：按分组列把参数的数据分组，各列按其（大写列名对应的）聚合函数汇总
 */
public class Group extends AbstractCalculator {

	/**
	 * This is a copy of the constructor argument, so later changes to the caller's map don't reach
	 * this node.
	 */
	private HashMap<String, IGroupRowsResolver> aggregates;

	/**
	 * Because this is a set, names repeated or differing only in case, such as fmat and FMAT,
	 * count as one group column.
	 */
	private HashSet<String> groupCols = new HashSet<>();

	public Group(String id, Map<String, IGroupRowsResolver> aggregates, String[] groupCols) {
		super(id);
		this.vt = VType.DBROWS;
		this.aggregates = new HashMap<>(aggregates);
		for (String col : groupCols) {
			// 数据列名为大写
			this.groupCols.add(col.toUpperCase());
		}
	}

	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
		// The single parameter must yield DBRows; any other result type fails this cast.
		DBRows rows = (DBRows) params[0].getLatestResult(env);
		result = rows.group(groupCols).executeGroupFunction(aggregates);
	}

	@Override
	protected void validateParams(ICalculator... params) {
		if (params == null || params.length != 1) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 1 param.", getClass().getSimpleName()) });
		}
	}
}
