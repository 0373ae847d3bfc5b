// Stands in for the host platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final EntityType type;

	public DynamicObjectCollection(EntityType type) {
		this.type = type;
	}

	public EntityType getDynamicObjectType() {
		return type;
	}
}
