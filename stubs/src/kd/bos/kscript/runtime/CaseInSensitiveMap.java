// Stands in for the host platform: a map whose String keys ignore case.
package kd.bos.kscript.runtime;

import java.util.TreeMap;

public class CaseInSensitiveMap<V> extends TreeMap<String, V> {
	public CaseInSensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
