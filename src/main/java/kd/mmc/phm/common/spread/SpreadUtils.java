/*
 * Re-serializes spreadsheet JSON without whitespace, and the ordered parse keeps the key order.
 */
package kd.mmc.phm.common.spread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * 表格（spread）JSON 工具
 */
public class SpreadUtils {

	/** 压缩为紧凑的 JSON 文本（保持字段顺序） */
	public static String convertCompressJson(String json) {
		return JSON.toJSONString(JSON.parse(json, Feature.OrderedField));
	}
}
