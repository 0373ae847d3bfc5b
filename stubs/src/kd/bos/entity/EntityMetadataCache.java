// Stands in for the host platform: entity types from the metadata resource.
package kd.bos.entity;

import kd.bos.dataentity.entity.EntityType;

public class EntityMetadataCache {
	public static EntityType getDataEntityType(String entity) {
		return EntityType.get(entity);
	}
}
