/*
 * ExtractRoot takes the p-th root of the first parameter, where p is the second parameter's
 * number, computed as 10^(log10(base)/p). A scalar result is rounded through a DecimalFormat with
 * the configured number of decimals (four by default) and returned as a BigDecimal. DBRows results
 * get the root of each Number cell as an unrounded double.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 
 * 标准能力指标-开方（结果保留四位小数点）
 * 
 */
public class ExtractRoot extends AbstractCalculator {
	
	private DecimalFormat format;

	public ExtractRoot(String id) {
		this(id, 4);
	}
	
	public ExtractRoot(String id, int precise) {
		super(id);
		// For precise 4 the pattern is "######.####"; zero or a negative value gives a
		// whole-number pattern.
		StringBuilder sb = new StringBuilder("######");
		if (precise > 0) {
			sb.append('.');
			for (int i = 0; i < precise; i++) {
				sb.append('#');
			}
		}
		format = new DecimalFormat(sb.toString());
	}

	@Override
	protected void calc(CalcEnv env, ICalculator... params) {
		this.vt = params[0].getVType();
		Serializable result = params[0].getLatestResult(env);
		double p = ((Number) params[1].getLatestResult(env)).doubleValue();
		if (vt == VType.DECIMAL) {
			double base = ((Number) result).doubleValue();
			// For base 16 and p 2, log10(16)/2 is about 0.602 and the result formats to 4; a
			// negative base gives NaN, which BigDecimal cannot parse.
			this.result = new BigDecimal(format.format(StrictMath.pow(10D, StrictMath.log10(base) / p)));
		} else if (vt == VType.DBROWS) {
			// The source rows are stored first so matrixET can copy their labels and column types.
			this.result = result;
			Matrix src = ((DBRows) result).getDatas();
			matrixET(src, p);
		}
	}

	@Override
	protected void validateParams(ICalculator... params) {
		// Exactly two parameters are required: the radicand and the root degree.
		if (params == null || params.length != 2) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 2 params.", getClass().getSimpleName()) });
		}
	}

	private void matrixET(Matrix src, double p) {
		Matrix m = new Matrix();
		
		int[] shape = src.getShape();
		for (int rowIdx = 0; rowIdx < shape[0]; rowIdx++) {
			for (int colIdx = 0; colIdx < shape[1]; colIdx++) {
				Serializable cellVal = src.getCell(rowIdx, colIdx);
				// Non-Number cells, including null, are skipped and stay empty in the new matrix.
				if (cellVal instanceof Number) {
					Number base = (Number) cellVal;
					double b = base.doubleValue();
					cellVal = StrictMath.pow(10D, StrictMath.log10(b) / p);
					m.setCell(rowIdx, colIdx, cellVal);
				}
			}
		}
		
		result = new DBRows(m, ((DBRows) result).getSortedColLabels()).setColTypes(((DBRows) result).getColTypes());
	}

}
