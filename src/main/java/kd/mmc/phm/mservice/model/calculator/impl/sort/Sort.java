/*
 * Reorders the rows of its single DBRows parameter by a list of (column name, ascending) pairs
 * given at construction. On each run the names are resolved to column indexes against the input
 * and handed to Matrix.sortBy. The sorted matrix is then wrapped in a new DBRows with the input's
 * labels, types and alias map.
 */
package kd.mmc.phm.mservice.model.calculator.impl.sort;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.KV;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.AbstractCalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 排序：cols 依次为排序列（列名, 是否升序）
 */
public class Sort extends AbstractCalculator {

	/**
	 * The pairs are kept in the caller's order, which is the order they are passed to sortBy.
	 */
	private List<KV<String, Boolean>> cols;

	public Sort(String id, List<KV<String, Boolean>> cols) {
		super(id);
		this.vt = VType.DBROWS;
		this.cols = cols;
	}

	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
		DBRows rows = (DBRows) params[0].getLatestResult(env);
		ArrayList<KV<Integer, Boolean>> sortCols = new ArrayList<>();
		// The flag is inverted for each entry: ("QTY", true), meaning ascending, becomes (index of
		// QTY, false).
		for (KV<String, Boolean> col : cols) {
			// Matrix.sortBy 以 true 为降序
			sortCols.add(new KV<>(rows.getColIdx(col.key), !col.value));
		}
		// Only the data matrix is reordered. Because the columns stay in place, labels, types and
		// the alias map carry over unchanged.
		DBRows sorted = new DBRows(rows.getDatas().sortBy(sortCols), rows.getSortedColLabels()).setColTypes(rows.getColTypes());
		sorted.setAlias2Name(rows.getAlias2Name());
		result = sorted;
	}

	@Override
	protected void validateParams(ICalculator... params) {
		if (params == null || params.length != 1) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 1 param.", getClass().getSimpleName()) });
		}
	}
}
