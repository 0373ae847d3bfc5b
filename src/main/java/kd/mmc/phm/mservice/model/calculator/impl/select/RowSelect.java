/*
 * Filters the rows of its single DBRows parameter. Each compare setting is evaluated into a set of
 * matching row indexes and bound in an ExprContext as row0, row1 and so on; the mask parsed at
 * construction then combines these sets. The combined indexes are sorted and those rows are
 * copied, in that order, into a new Matrix. The result keeps the input's column labels, types and
 * alias map, so it has the same columns and a subset of the rows.
 */
package kd.mmc.phm.mservice.model.calculator.impl.select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.calculator.impl.AbstractCalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.VType;
import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.fomula.Expr;
import kd.mmc.phm.mservice.model.fomula.ExprContext;
import kd.mmc.phm.mservice.model.fomula.ParseException;

/**
 * 行筛选：mask 中 @rowN 为满足 settings[N] 的行号集合，按 mask 的 and/or 与括号组合后取出这些行
 */
public class RowSelect extends AbstractCalculator {

	/**
	 * The mask is parsed once in the constructor. A syntax error becomes a KDBizException carrying
	 * the node id and the mask text, so a bad mask fails when the node is built, not during calc.
	 */
	private Expr mask;

	private CompareSetting[] settings;

	public RowSelect(String id, String mask, CompareSetting[] settings) {
		super(id);
		this.vt = VType.DBROWS;
		this.settings = settings;
		try {
			this.mask = new Expr(mask);
		} catch (ParseException e) {
			throw new KDBizException(e, new ErrorCode("", "failed to build node: %s , %s"), id, mask);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
		DBRows rows = (DBRows) params[0].getLatestResult(env);
		Matrix datas = rows.getDatas();
		ExprContext ctx = new ExprContext();
		for (int i = 0; i < settings.length; i++) {
			HashSet<Integer> selected = new HashSet<>();
			if (settings[i].getVt() == VType.TABLEFIELD) {
				// 值为字段：每行以本行该字段的值筛选，本行被选中即满足
				for (int r = 0; r < datas.getShape()[0]; r++) {
					HashSet<Integer> matched = new HashSet<>();
					// The whole matrix is filtered against this row's own cell in the value
					// column, and r is kept only if r itself matched. For example, with col QTY,
					// op > and value field LIMIT, row 2 is kept when its QTY exceeds its LIMIT.
					// This costs one full-matrix pass per row.
					datas.filter(datas.getCell(r, rows.getColIdx(settings[i].getValue())), rows.getColIdx(settings[i].getCol()), settings[i].getOp(), matched);
					if (matched.contains(r)) {
						selected.add(r);
					}
				}
			} else {
				// A literal value filters all rows in a single pass, adding matching indexes
				// straight into selected.
				datas.filter(settings[i].getValue(), rows.getColIdx(settings[i].getCol()), settings[i].getOp(), selected);
			}
			// Setting i is bound under the name row plus i, so the mask refers to settings[0] as
			// @row0. A setting the mask never names has no effect on the result.
			ctx.addPreDefinedParam("row" + i, selected);
		}
		ArrayList<Integer> selected = new ArrayList<>((Collection<Integer>) mask.execute(ctx));
		// Sorting ascending keeps the input's row order whatever order the mask's collection has;
		// for example, {5, 1, 3} is copied as rows 1, 3, 5.
		selected.sort(null);

		Matrix m = new Matrix();
		int colCount = datas.getShape()[1];
		// Output row i takes input row selected.get(i), column by column; an empty selection sets
		// no cells in m.
		for (int i = 0; i < selected.size(); i++) {
			for (int j = 0; j < colCount; j++) {
				m.setCell(i, j, datas.getCell(selected.get(i), j));
			}
		}
		DBRows ret = new DBRows(m, rows.getSortedColLabels()).setColTypes(rows.getColTypes());
		ret.setAlias2Name(rows.getAlias2Name());
		result = ret;
	}

	@Override
	protected void validateParams(ICalculator... params) {
		if (params == null || params.length != 1) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 1 param.", getClass().getSimpleName()) });
		}
	}
}
