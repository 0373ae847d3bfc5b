// Stands in for the host platform: resource texts are not translated, the given text is returned.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resKey, String project, Object... args) {
		return text;
	}
}
