// Stands in for the host platform: deletes objects from the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static void delete(String entity, QFilter[] filters) {
		ORM.create().delete(entity, filters);
	}
}
