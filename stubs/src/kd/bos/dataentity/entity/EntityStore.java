// Stands in for the host platform's data store: loads, saves and queries DynamicObjects on the tables of their EntityType.
package kd.bos.dataentity.entity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.EntityType.Field;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;

public class EntityStore {

	/** An object and, when the query names an entry, one of its rows (null if it has none). */
	private static class Hit {
		final DynamicObject obj;
		final DynamicObject row;
		final String entry;

		Hit(DynamicObject obj, DynamicObject row, String entry) {
			this.obj = obj;
			this.row = row;
			this.entry = entry;
		}

		Object path(String p) {
			return path(obj, row, p);
		}

		/** The value at a dotted path; a reference gives its id, a dot goes through a reference or the entry row. */
		private Object path(DynamicObject o, DynamicObject r, String p) {
			int dot = p.indexOf('.');
			if (dot < 0) {
				Field f = o.type.fields.get(p);
				return f != null && "ref".equals(f.kind) ? o.refId(p) : o.get(p);
			}
			String head = p.substring(0, dot);
			Object h = r != null && head.equals(entry) ? r : o.get(head);
			return h instanceof DynamicObject ? path((DynamicObject) h, null, p.substring(dot + 1)) : null;
		}
	}

	public static DynamicObject loadById(EntityType type, Object id) {
		List<DynamicObject> found = load(type, " WHERE " + type.pk + " = ?", id);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<DynamicObject> load(EntityType type, String where, Object... params) {
		List<DynamicObject> objs = DB.query(EntityType.ROUTE, new SqlBuilder().append("SELECT * FROM " + type.table + where, params),
				rs -> read(type, rs));
		for (DynamicObject o : objs) {
			for (Field f : type.fields.values()) {
				if (f.entryType != null) {
					o.getDynamicObjectCollection(f.name).addAll(DB.query(EntityType.ROUTE, new SqlBuilder().append(
							"SELECT * FROM " + f.entryType.table + " WHERE fid = ? ORDER BY fseq", o.getPkValue()), rs -> read(f.entryType, rs)));
				}
			}
		}
		return objs;
	}

	private static List<DynamicObject> read(EntityType type, ResultSet rs) throws SQLException {
		List<DynamicObject> objs = new ArrayList<>();
		while (rs.next()) {
			DynamicObject o = new DynamicObject(type);
			for (Field f : type.fields.values()) {
				if (f.column != null) {
					Object v = "largetext".equals(f.kind) ? rs.getString(f.column) : rs.getObject(f.column);
					o.values.put(f.name, ObjectConverter.convert(v, f.javaType(), true));
				}
			}
			objs.add(o);
		}
		return objs;
	}

	/** Objects that pass the filters, or with an entry named, their rows that pass. */
	private static List<Hit> match(String entity, String fields, QFilter[] filters) {
		EntityType type = EntityType.get(entity);
		List<String> paths = new ArrayList<>(names(fields));
		for (QFilter filter : filters) {
			paths.addAll(filter.getProperties());
		}
		String entry = paths.stream().map(p -> p.split("\\.")[0])
				.filter(h -> type.fields.containsKey(h) && type.fields.get(h).entryType != null).findFirst().orElse(null);
		List<Hit> hits = new ArrayList<>();
		// Every object of the type is loaded with all of its entry rows, and the filters are then
		// tested in memory. The platform's ORM instead turns QFilters into SQL conditions.
		for (DynamicObject o : load(type, "")) {
			List<DynamicObject> rows = entry == null ? Collections.emptyList() : o.getDynamicObjectCollection(entry);
			for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
				Hit hit = new Hit(o, row, entry);
				if (Arrays.stream(filters).allMatch(q -> q.test(hit::path))) {
					hits.add(hit);
				}
			}
		}
		return hits;
	}

	private static List<String> names(String fields) {
		return fields == null ? Collections.emptyList()
				: Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
	}

	/** Whole objects that pass the filters; with onlyHitRows an entry named by the filters keeps only the rows that pass. */
	public static List<DynamicObject> objects(String entity, QFilter[] filters, boolean onlyHitRows) {
		Map<DynamicObject, List<DynamicObject>> rows = new LinkedHashMap<>();
		List<Hit> hits = match(entity, null, filters);
		hits.forEach(hit -> rows.computeIfAbsent(hit.obj, o -> new ArrayList<>()).add(hit.row));
		if (onlyHitRows && !hits.isEmpty() && hits.get(0).entry != null) {
			rows.forEach((o, hitRows) -> o.getDynamicObjectCollection(hits.get(0).entry).retainAll(hitRows));
		}
		return new ArrayList<>(rows.keySet());
	}

	/** Flat rows keyed by the selected names, one per entry row when an entry is named; orderBy "f [desc]"; top <= 0 is all. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		List<Hit> hits = match(entity, fields, filters);
		if (orderBy != null) {
			String[] words = orderBy.trim().split("\\s+");
			Comparator<Hit> by = Comparator.comparing(h -> (Comparable) h.path(words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
			hits.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
		}
		EntityType type = EntityType.get(entity);
		DynamicObjectCollection out = new DynamicObjectCollection(type);
		for (Hit hit : hits.subList(0, top > 0 ? Math.min(top, hits.size()) : hits.size())) {
			DynamicObject row = DynamicObject.row(type);
			names(fields).forEach(n -> row.values.put(n, hit.path(n)));
			out.add(row);
		}
		return out;
	}

	public static DataSet queryDataSet(String entity, String fields, QFilter[] filters) {
		String[] names = names(fields).toArray(new String[0]);
		return new DataSet(query(entity, fields, filters, null, 0).stream()
				.map(o -> new Row(names, o.values.values().toArray())).collect(Collectors.toList()));
	}

	/** Inserts a new object (id 0 gets one), else updates it when its row exists and inserts it when not. */
	public static void save(DynamicObject o) {
		boolean exists = !isNew(o) && DB.query(EntityType.ROUTE,
				new SqlBuilder().append("SELECT 1 FROM " + o.type.table + " WHERE " + o.type.pk + " = ?", o.getPkValue()), ResultSet::next);
		write(o, !exists, null, 0);
	}

	public static void insert(DynamicObject o) {
		write(o, true, null, 0);
	}

	/** Writes the values the object holds; entry rows it holds replace the stored ones. */
	public static void update(DynamicObject o) {
		write(o, false, null, 0);
	}

	public static void delete(DynamicObject o) {
		DB.execute(EntityType.ROUTE, new SqlBuilder().append("DELETE FROM " + o.type.table + " WHERE " + o.type.pk + " = ?", o.getPkValue()));
		for (Field f : o.type.fields.values()) {
			if (f.entryType != null) {
				deleteRows(f, o);
			}
		}
	}

	private static void deleteRows(Field entry, DynamicObject o) {
		DB.execute(EntityType.ROUTE, new SqlBuilder().append("DELETE FROM " + entry.entryType.table + " WHERE fid = ?", o.getPkValue()));
	}

	private static boolean isNew(DynamicObject o) {
		return o.getPkValue() == null || ((Number) o.getPkValue()).longValue() == 0;
	}

	private static void write(DynamicObject o, boolean insert, Object parentId, int seq) {
		EntityType type = o.type;
		if (isNew(o)) {
			o.values.put("id", DB.query(EntityType.ROUTE, new SqlBuilder().append("SELECT NEXT VALUE FOR phm_id_seq"), rs -> {
				rs.next();
				return rs.getLong(1);
			}));
		}
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		o.values.forEach((name, v) -> {
			Field f = type.fields.get(name);
			if (f != null && f.column != null && !"id".equals(name)) {
				cols.add(f.column);
				vals.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
						: v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
			}
		});
		if (type.entry) {
			cols.addAll(Arrays.asList("fid", "fseq"));
			vals.addAll(Arrays.asList(parentId, seq));
		}
		vals.add(o.getPkValue());
		if (insert) {
			cols.add(type.pk);
			DB.execute(EntityType.ROUTE, new SqlBuilder().append("INSERT INTO " + type.table + " (" + String.join(",", cols)
					+ ") VALUES (" + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray()));
		} else if (!cols.isEmpty()) {
			DB.execute(EntityType.ROUTE, new SqlBuilder().append("UPDATE " + type.table + " SET " + String.join(" = ?,", cols)
					+ " = ? WHERE " + type.pk + " = ?", vals.toArray()));
		}
		for (Field f : type.fields.values()) {
			if (f.entryType != null && o.values.get(f.name) != null) {
				deleteRows(f, o);
				int i = 0;
				for (DynamicObject row : (DynamicObjectCollection) o.values.get(f.name)) {
					write(row, true, o.getPkValue(), i++);
				}
			}
		}
	}

	/** An object from JSON keyed by field names, entries as nested arrays. */
	public static DynamicObject fromJson(EntityType type, JSONObject json) {
		DynamicObject o = new DynamicObject(type);
		json.forEach((name, v) -> {
			Field f = type.fields.get(name);
			if (f != null && f.entryType != null) {
				for (Object row : (JSONArray) v) {
					o.getDynamicObjectCollection(name).add(fromJson(f.entryType, (JSONObject) row));
				}
			} else {
				o.set(name, v);
			}
		});
		return o;
	}
}
