// Stands in for the host platform: the ORM over the stand-in's entity store.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObject queryOne(String entity, QFilter[] filters) {
		return queryOne(entity, null, filters);
	}

	/** The first object that passes; an entry named by the filters keeps only the rows that pass. */
	public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		// The fields argument is ignored here and every field is loaded, whereas the platform's
		// ORM loads only the selected fields.
		List<DynamicObject> found = EntityStore.objects(entity, filters, true);
		return found.isEmpty() ? null : found.get(0);
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
		return EntityStore.queryDataSet(entity, fields, filters);
	}

	public int count(String algoKey, String entity, QFilter[] filters) {
		return EntityStore.objects(entity, filters, false).size();
	}

	public DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityType.get(entity));
	}

	public DynamicObject newDynamicObject(EntityType type) {
		return new DynamicObject(type);
	}

	public void save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			EntityStore.save(o);
		}
	}

	public void update(DynamicObject obj) {
		EntityStore.update(obj);
	}

	public void insert(DynamicObject obj) {
		EntityStore.insert(obj);
	}

	public void delete(DynamicObject obj) {
		EntityStore.delete(obj);
	}

	public void delete(String entity, QFilter[] filters) {
		EntityStore.objects(entity, filters, false).forEach(EntityStore::delete);
	}
}
