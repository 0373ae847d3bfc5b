// Stands in for the host platform: loads whole objects (all fields, all entry rows) from the entity store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return EntityStore.objects(entity, filters, false).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> found = EntityStore.objects(entity, filters, false);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return EntityStore.loadById(EntityType.get(entity), pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		// No cache here: each call reads the store afresh, unlike the platform's cached read.
		return loadSingle(pk, entity);
	}
}
