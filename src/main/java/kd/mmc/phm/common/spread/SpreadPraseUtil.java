/*
 * Reads spreadsheet JSON into nested maps and walks down to the first sheet's cell table. Parsing
 * keeps the field order, so the first sheet is the first one that appears in the JSON text.
 */
package kd.mmc.phm.common.spread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

/**
 * 表格（spread）JSON 解析：{"sheets":{name:{"data":{"dataTable":{row:{col:{"value":v}}}}}}}
 */
public class SpreadPraseUtil {

	public static Map<String, Object> getSpreadObject(String spreadJson) {
		return JSON.parseObject(spreadJson, Feature.OrderedField);
	}

	/** 第一个页签的单元格数据：{row:{col:cell}}，没有时为 null */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getSpreadDataTableObject(Map<String, Object> spreadObject) {
		// A null object, or sheets that are missing or empty, all give null instead of throwing.
		Map<String, Object> sheets = spreadObject == null ? null : (Map<String, Object>) spreadObject.get("sheets");
		if (sheets == null || sheets.isEmpty()) {
			return null;
		}
		// Takes the first sheet in insertion order; for example, sheets {s1:..., s2:...} yields
		// the dataTable of s1.
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) sheets.values().iterator().next()).get("data");
		return data == null ? null : (Map<String, Object>) data.get("dataTable");
	}

	public static Object getCellValue(Map<String, Object> cell) {
		return cell == null ? null : cell.get("value");
	}
}
