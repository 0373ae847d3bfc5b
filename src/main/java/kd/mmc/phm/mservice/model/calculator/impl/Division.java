/*
 * Division divides the first parameter's result in turn by each later parameter, using a scalar or
 * DBRows divisor. The result type starts as the first parameter's VType. A DECIMAL value divided
 * by DBRows becomes DBRows. Two DBRows are divided cell by cell over their overlapping shape.
 * Non-numeric cells yield 0.
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.common.util.CalculationUtils;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.VType;

/**
 * 
 * 标准能力指标-除法
 * 
 */
public class Division extends AbstractCalculator{

	public Division(String id) {
		super(id);
	}
	
	protected void calc(CalcEnv env, ICalculator... params) {
		// result holds the running quotient; each later parameter divides it in place.
		this.vt = params[0].getVType();
		result = params[0].getLatestResult(env);
		for (int i = 1; i < params.length; i++) {
			Object right = params[i].getLatestResult(env);
			// A null divisor aborts with the full parameter list serialized as JSON in the
			// message.
			if (Objects.isNull(right)) {
				String msg = String.format(ResManager.loadKDString("除法错误参数信息：%s", "Division_0", "mmc-phm-mservice"),
						JSONObject.toJSON(params).toString());
				throw new KDBizException(new ErrorCode("NullPointerException", msg));
			}
			VType rightVT = params[i].getVType();
			// Divisors of any other VType leave the result unchanged.
			if (rightVT == VType.DECIMAL) {
				matrixDivide(((Number) right));
			} else if (rightVT == VType.DBROWS) {
				matrixDivide((DBRows) right);
			}
		}
	}
	@Override
	protected void validateParams(ICalculator... params) {
		// Only an empty parameter list is rejected; a single parameter returns its own result
		// unchanged.
		if (params == null || params.length == 0) {
			throw new KDBizException(SysConsts.Errors.PARAMS_ERROR,
					new Object[] { String.format("%s node needs 1 param.", getClass().getSimpleName()) });
		}
	}
	
	/**
	 * Scalar divisor. Each numeric cell is divided by it and every other cell becomes 0.
	 * BigDecimal.divide throws on a zero divisor; a non-terminating quotient such as 1/3 is rounded
	 * to 16 digits.
	 */
	private void matrixDivide(Number num) {

		if (vt == VType.DBROWS) {
			Matrix m = ((DBRows) result).getDatas();
			if(m.isEmpty()) {
				return;
			}
			Matrix r = new Matrix();
			
			int[] shape = m.getShape();
			for (int i = 0; i < shape[0]; i++) {
				for (int j = 0; j < shape[1]; j++) {
					String mCell = Objects.isNull(m.getCell(i, j)) ? "" : m.getCell(i, j).toString();
					if (CalculationUtils.isNumeric(mCell)) {
						// Cells are parsed through double, so a string "0.1" becomes the
						// BigDecimal 0.1.
						BigDecimal mBigDecimal = BigDecimal.valueOf(Double.parseDouble(mCell));
						BigDecimal mfBigDecimal = new BigDecimal(num.toString());
						r.setCell(i, j, mBigDecimal.divide(mfBigDecimal, MathContext.DECIMAL64));
					} else {
						r.setCell(i, j, 0);
					}
				}
			}
			// The original labels and column types are kept even though the cells now hold
			// BigDecimal or 0.
			result = new DBRows(r, ((DBRows) result).getSortedColLabels()).setColTypes(((DBRows) result).getColTypes());
		} else if (vt == VType.DECIMAL) {
			// Plain double division, so a zero divisor gives Infinity or NaN instead of an
			// exception.
			result = ((Number) result).doubleValue() / num.doubleValue();
		}
	}
	

	private void matrixDivide(DBRows rows) {
		Objects.requireNonNull(rows);
		Matrix m = rows.getDatas();
		// An empty divisor leaves the result as it was.
		if(m.isEmpty()) {
			return;
		}
		Matrix r = new Matrix();
		if (vt == VType.DBROWS) {
			int[] shape0 = m.getShape();
			Matrix mf = ((DBRows) result).getDatas();
			int[] shape1 = mf.getShape();
			// Only the overlapping region is kept: a 3x4 dividend and a 2x5 divisor give 2x4,
			// labelled with the dividend's first four labels.
			int rc = Math.min(shape0[0], shape1[0]);
			int cc = Math.min(shape0[1], shape1[1]);
			String[] newLabels = new String[cc];
			System.arraycopy(((DBRows) result).getSortedColLabels(), 0, newLabels, 0, cc);
			for (int i = 0; i < rc; i++) {
				for (int j = 0; j < cc; j++) {
					String mCell = Objects.isNull(m.getCell(i, j)) ? "" : m.getCell(i, j).toString();
					String mfCell = Objects.isNull(mf.getCell(i, j)) ? "" : mf.getCell(i, j).toString();
					if (CalculationUtils.isNumeric(mCell) && CalculationUtils.isNumeric(mfCell)) {
						BigDecimal mBigDecimal = BigDecimal.valueOf(Double.parseDouble(mCell));
						BigDecimal mfBigDecimal = BigDecimal.valueOf(Double.parseDouble(mfCell));
						// The running result cell is divided by the divisor cell; a zero divisor
						// cell throws ArithmeticException, which is not caught here.
						BigDecimal cellVal = mfBigDecimal.divide(mBigDecimal, MathContext.DECIMAL64);
						r.setCell(i, j, cellVal);
					} else {
						r.setCell(i, j, 0);
					}
				}
			}
			result = new DBRows(r, newLabels).setColTypes(((DBRows) result).getColTypes());
		} else if (vt == VType.DECIMAL) {
			
			int[] shape = m.getShape();
			for (int i = 0; i < shape[0]; i++) {
				for (int j = 0; j < shape[1]; j++) {
					try {
						// A null or non-Number cell throws inside the try and becomes 0; a zero
						// cell gives Infinity, not 0.
						r.setCell(i, j, ((Number) result).doubleValue() / ((Number) m.getCell(i, j)).doubleValue());
					} catch (Throwable e) {
						r.setCell(i, j, 0);
					}
				}
			}
			// The scalar has spread over the divisor's shape, so the result takes its type, labels
			// and column types.
			this.vt = VType.DBROWS;
			result = new DBRows(r, rows.getSortedColLabels()).setColTypes(rows.getColTypes());
		}
	}

}
