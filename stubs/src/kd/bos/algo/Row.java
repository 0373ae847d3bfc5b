// Stands in for the host platform: one row of a DataSet, read by column name (any case) or index.
package kd.bos.algo;

import kd.bos.dataentity.entity.ObjectConverter;

public class Row {
	private final String[] names;
	private final Object[] values;

	public Row(String[] names, Object[] values) {
		this.names = names;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public String getString(int index) {
		return (String) ObjectConverter.convert(values[index], String.class, true);
	}

	public String getString(String name) {
		return getString(index(name));
	}

	public Long getLong(String name) {
		return (Long) ObjectConverter.convert(values[index(name)], Long.class, true);
	}

	private int index(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("no column " + name);
	}
}
