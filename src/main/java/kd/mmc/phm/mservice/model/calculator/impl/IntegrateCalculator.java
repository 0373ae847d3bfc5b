/*
 * IntegrateCalculator hands the calculation to an external consumer over a message queue and turns
 * the reply back into a typed result. calc publishes an MQEvent carrying the running id, this
 * calculator's id, the target queue and the environment id, then blocks in wait4Response. It then
 * reads JSON from the cache under the event id. The "vt" field selects how "cnt" is converted.
 * DBROWS replies are rebuilt from "cols", "rows" and "colTypes".
 */
package kd.mmc.phm.mservice.model.calculator.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.mservice.framework.mq.IMQProvider;
import kd.mmc.phm.mservice.framework.mq.event.MQEvent;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.data.DBRows;
import kd.mmc.phm.mservice.model.data.Matrix;
import kd.mmc.phm.mservice.model.enums.VType;

public class IntegrateCalculator extends AbstractCalculator {
	
	/**
	 * Queue that the published event is addressed to.
	 */
	private String targetConsumerQueueId;
	
	/**
	 * SimpleDateFormat keeps mutable state, so these per-instance formats are shared by every calc
	 * on this calculator. "HH" is the 0-23 hour field.
	 */
	private SimpleDateFormat date_fmt = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat datetime_fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat time_fmt = new SimpleDateFormat("HH:mm:ss");

	public IntegrateCalculator(String id, String targetConsumerQueueId) {
		super(id);
		this.targetConsumerQueueId = targetConsumerQueueId;
	}
	
	protected void calc(CalcEnv env, ICalculator... params) {
		
		IMQProvider pro = env.getProvider().createMQProvider();
		MQEvent event = new MQEvent(env.getRunningId(), getId());
		event.setTargetQueueId(targetConsumerQueueId);
		event.setEnvId(env.getProvider().getEnvId());
		pro.publishCalcEvent(getId(), event);
		// The cache is read only after this returns, so the consumer's JSON is expected to be
		// stored under the event id by then.
		pro.wait4Response(getId());

		// read data
		String json = env.getProvider().createCacheProvider().getData(event.getEventId());
		JSONObject jObj = JSON.parseObject(json);
		// An unknown type name makes valueOf throw IllegalArgumentException, and a missing "vt"
		// throws NullPointerException.
		vt = VType.valueOf(jObj.getString("vt"));
		switch (vt) {
		case DATE: parse(date_fmt, jObj.getString("cnt")); break;
		case DATETIME: parse(datetime_fmt, jObj.getString("cnt")); break;
		case TIME: parse(time_fmt, jObj.getString("cnt")); break;
		case DECIMAL: result = new BigDecimal(jObj.getString("cnt")); break;
		case STRING: result = jObj.getString("cnt"); break;
		case ERROR: result = "ERROR"; break;
		case DBROWS:
			// Expected shape: "cols" holds the labels, "rows" holds an array of arrays, and
			// "colTypes" holds VType names parallel to "cols".
			JSONArray cols = jObj.getJSONArray("cols");
			String[] sortedColLabels = new String[cols.size()];
			for (int i = 0; i < cols.size(); i++) {
				sortedColLabels[i] = cols.getString(i);
			}
			JSONArray rows = jObj.getJSONArray("rows");
			JSONArray colTypes = jObj.getJSONArray("colTypes");
			// The received colTypes convert the cells and are set on the resulting rows by label.
			HashMap<String, VType> types = new HashMap<>();
			for (int i = 0; i < Math.min(cols.size(), colTypes.size()); i++) {
				types.put(sortedColLabels[i], VType.valueOf(colTypes.getString(i)));
			}
			this.result = new DBRows(buildMatrix(rows, colTypes), sortedColLabels).setColTypes(types);
			break;
		// Other types update vt but leave result as it was.
		default: break;
		}
	}

	@Override
	protected void validateParams(ICalculator... params) {
	}
	
	/**
	 * On a parse failure, vt and result are set to ERROR before throwing, so the calculator's
	 * state reflects the failure.
	 */
	private void parse(SimpleDateFormat fmt, String cnt) {
		try {
			result = fmt.parse(cnt);
		} catch (ParseException e) {
			vt = VType.ERROR;
			result = "ERROR";
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("日期转换失败：%s", "IntegrateCalculator_0", "mmc-phm-mservice")), cnt);
		}
	}
	
	private Matrix buildMatrix(JSONArray rows, JSONArray colTypes) {
		Matrix m = new Matrix();
		// The number of cells read per row comes from colTypes, not from cols.
		VType[] types = new VType[colTypes.size()];
		for (int i = 0; i < colTypes.size(); i++) {
			types[i] = VType.valueOf(colTypes.getString(i));
		}
		
		for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
			JSONArray row = rows.getJSONArray(rowIdx);
			for (int colIdx = 0; colIdx < colTypes.size(); colIdx++) {
				Serializable cellVal = null;
				switch (types[colIdx]) {
				case DECIMAL: cellVal = row.getBigDecimal(colIdx); break;
				case DATETIME:
				// DATE and DATETIME cells are converted by fastjson's getDate; TIME cells are
				// strings parsed with the "HH:mm:ss" format.
				case DATE: cellVal = row.getDate(colIdx); break;
				case TIME: 
					try {
						cellVal = time_fmt.parse(row.getString(colIdx)); 
					} catch (ParseException e) {
						throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("转换异常：%s", "IntegrateCalculator_1", "mmc-phm-mservice")), e.getMessage());
					} 
					break;
				// STRING and every other type are read as strings.
				default: cellVal = row.getString(colIdx); break;
				}
				m.setCell(rowIdx, colIdx, cellVal);
			}
		}
		return m;
	}

}
