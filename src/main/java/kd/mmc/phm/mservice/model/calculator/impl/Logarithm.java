/*
 * Logarithm computes, as ln(p)/ln(base), the logarithm of the second parameter's number p to the
 * base given by the first parameter. A DECIMAL base gives a double; with DBRows, each non-null
 * cell is used as a base and the labels and column types are kept. For base 2 and p 8 the result
 * is 3.0.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 
 * 标准能力指标-指数对数
 * 
 */
public class Logarithm extends AbstractCalculator {

	public Logarithm(String id) {
		super(id);
	}

	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
		this.vt = params[0].getVType();
		result = params[0].getLatestResult(env);
		double p = ((Number) params[1].getLatestResult(env)).doubleValue();
		if (vt == VType.DECIMAL) {
			double base = ((Number) result).doubleValue();
			// A base of 1 makes the denominator 0, giving Infinity, or NaN when p is also 1.
			result = Math.log(p) / Math.log(base);
		} else if (vt == VType.DBROWS) {
			Matrix src = ((DBRows) result).getDatas();
			matrixLog(src, p);
		}
	}

	@Override
	protected void validateParams(ICalculator... params) {
		// Exactly two parameters are required: the base and the value.
		if (params == null || params.length != 2) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 2 params.", getClass().getSimpleName()) });
		}
	}

	private void matrixLog(Matrix src, double p) {
		Matrix m = new Matrix(false);
		
		int[] shape = src.getShape();
		for (int rowIdx = 0; rowIdx < shape[0]; rowIdx++) {
			for (int colIdx = 0; colIdx < shape[1]; colIdx++) {
				// Each cell must be a Number, or the cast throws ClassCastException; null cells
				// are left unset.
				Number base = (Number) src.getCell(rowIdx, colIdx);
				if (base != null) {
					double b = base.doubleValue();
					m.setCell(rowIdx, colIdx, Math.log(p) / Math.log(b));
				}
			}
		}
		
		result = new DBRows(m, ((DBRows) result).getSortedColLabels()).setColTypes(((DBRows) result).getColTypes());
	}

}
