// Stands in for the host platform: data mutexes held in this process's memory.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutexFactory {
	private static final DataMutex MUTEX = new DataMutex();

	public static DataMutex createDataMutex() {
		return MUTEX;
	}

	public static class DataMutex {
		private final Map<String, String> held = new ConcurrentHashMap<>();

		/** False when the key is already held for that entity and operation. */
		public boolean require(String key, String group, String entity, String operation, boolean isStrict) {
			return held.putIfAbsent(key + "/" + entity + "/" + operation, group) == null;
		}

		public boolean release(String key, String entity, String operation) {
			return held.remove(key + "/" + entity + "/" + operation) != null;
		}
	}
}
