// Stands in for the host platform: an entity object; values by field name, converted to the field's type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.EntityType.Field;

public class DynamicObject implements Serializable {
	final EntityType type;
	final Map<String, Object> values = new LinkedHashMap<>();
	/** A query row: values keyed by the selected names, as read. */
	boolean flat;

	public DynamicObject(EntityType type) {
		this(type, 0L);
	}

	public DynamicObject(EntityType type, Object pk) {
		this.type = type;
		set("id", pk);
	}

	static DynamicObject row(EntityType type) {
		DynamicObject row = new DynamicObject(type);
		row.values.clear();
		row.flat = true;
		return row;
	}

	public EntityType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	/** A field's value, else "x.y" through a reference or the first entry row, or "x_id" the id of reference x. */
	public Object get(String name) {
		Field f = flat ? null : type.fields.get(name);
		Object v = values.get(name);
		if (f == null) {
			int dot = name.indexOf('.');
			if (flat || values.containsKey(name)) {
				return v;
			} else if (dot > 0) {
				Object head = get(name.substring(0, dot));
				if (head instanceof DynamicObjectCollection) {
					head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
				}
				return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
			}
			return name.endsWith("_id") ? refId(name.substring(0, name.length() - 3)) : null;
		} else if (f.entryType != null && v == null) {
			v = new DynamicObjectCollection(f.entryType);
			values.put(name, v);
		} else if ("ref".equals(f.kind) && v != null && !(v instanceof DynamicObject)) {
			DynamicObject ref = ((Long) v) == 0 ? null : EntityStore.loadById(EntityType.get(f.target), v);
			if (ref != null) {
				values.put(name, ref);
			}
			return ref;
		}
		return v;
	}

	Object refId(String ref) {
		Object v = values.get(ref);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	public void set(String name, Object value) {
		Field f = flat ? null : type.fields.get(name);
		if (f != null && f.entryType == null && !(value instanceof DynamicObject)) {
			value = ObjectConverter.convert(value, f.javaType(), true);
		}
		values.put(name, value);
	}

	public String getString(String name) {
		return (String) ObjectConverter.convert(pkOrValue(name), String.class, true);
	}

	public long getLong(String name) {
		Long v = (Long) ObjectConverter.convert(pkOrValue(name), Long.class, true);
		return v == null ? 0L : v;
	}

	public int getInt(String name) {
		Integer v = (Integer) ObjectConverter.convert(pkOrValue(name), Integer.class, true);
		return v == null ? 0 : v;
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(ObjectConverter.convert(get(name), Boolean.class, true));
	}

	public Date getDate(String name) {
		return (Date) ObjectConverter.convert(get(name), Date.class, true);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	private Object pkOrValue(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}
}
