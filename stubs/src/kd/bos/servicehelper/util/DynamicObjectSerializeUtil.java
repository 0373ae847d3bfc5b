// Stands in for the host platform: reads objects from a JSON array of objects keyed by field names, entries as nested arrays.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.EntityStore;
import kd.bos.dataentity.entity.EntityType;

public class DynamicObjectSerializeUtil {
	public static Object[] deserialize(String json, EntityType type) {
		return JSON.parseArray(json).stream().map(o -> EntityStore.fromJson(type, (JSONObject) o)).toArray();
	}
}
