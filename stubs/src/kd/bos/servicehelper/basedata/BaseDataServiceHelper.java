// Stands in for the host platform: the stand-in keeps no cache of base data, so there is nothing to clear.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
	public static void clearCache(DynamicObject obj) {
	}
}
