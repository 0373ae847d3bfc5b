// Stands in for the host platform: saves objects to the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;

public class SaveServiceHelper {
	public static void save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			EntityStore.save(o);
		}
	}

	public static void update(DynamicObject obj) {
		EntityStore.update(obj);
	}
}
