// Stands in for the host platform: a cache of String values grouped by type, in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

	public void put(String type, String key, String value) {
		types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
	}

	public String get(String type, String key) {
		Map<String, String> values = types.get(type);
		return values == null ? null : values.get(key);
	}

	public void removeType(String type) {
		types.remove(type);
	}
}
