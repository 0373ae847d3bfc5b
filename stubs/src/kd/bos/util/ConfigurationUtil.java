// Stands in for the host platform: configuration read from system properties.
package kd.bos.util;

public class ConfigurationUtil {
	public static int getInteger(String key, int defaultValue) {
		return Integer.getInteger(key, defaultValue);
	}
}
