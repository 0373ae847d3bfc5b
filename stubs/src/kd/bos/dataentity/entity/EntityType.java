// Stands in for the host platform: an entity (or entry) type as the metadata resource phm/metadata.json describes it, with its table.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class EntityType {
	private static final Map<String, EntityType> ALL = new LinkedHashMap<>();
	static final DBRoute ROUTE = DBRoute.of("phm");

	final String name;
	final String table;
	final String pk;
	final boolean entry;
	final Map<String, Field> fields = new LinkedHashMap<>();

	static class Field {
		final String name;
		final String kind;
		final String column;
		final String target;
		final EntityType entryType;

		Field(String name, String kind, String column, String target, EntityType entryType) {
			this.name = name;
			this.kind = kind;
			this.column = column;
			this.target = target;
			this.entryType = entryType;
		}

		Class<?> javaType() {
			switch (kind) {
			case "long":
			case "ref":
				return Long.class;
			case "int":
				return Integer.class;
			case "decimal":
				return BigDecimal.class;
			case "datetime":
				return Date.class;
			case "boolean":
				return Boolean.class;
			default:
				return String.class;
			}
		}

		String sqlType() {
			switch (kind) {
			case "largetext":
				return "CLOB";
			case "text":
				return "VARCHAR";
			case "decimal":
				return "DECIMAL(23,10)";
			case "datetime":
				return "TIMESTAMP";
			case "int":
				return "INT";
			case "boolean":
				return "BOOLEAN";
			default:
				return "BIGINT";
			}
		}
	}

	static {
		try (InputStream in = EntityType.class.getResourceAsStream("/phm/metadata.json")) {
			JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
			all.forEach((name, def) -> ALL.put(name, new EntityType(name, (JSONObject) def, null)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private EntityType(String name, JSONObject def, EntityType parent) {
		this.name = name;
		this.entry = parent != null;
		this.table = def.containsKey("@table") ? def.getString("@table") : entry ? parent.table + "_" + name : "t_" + name;
		this.pk = def.containsKey("@pk") ? def.getString("@pk") : entry ? "fentryid" : "fid";
		JSONObject columns = def.containsKey("@columns") ? def.getJSONObject("@columns") : new JSONObject();
		fields.put("id", new Field("id", "long", pk, null, null));
		def.forEach((field, type) -> {
			if (field.startsWith("@")) {
				return;
			} else if (type instanceof JSONObject) {
				fields.put(field, new Field(field, "entry", null, null, new EntityType(field, (JSONObject) type, this)));
			} else {
				String[] kt = type.toString().split(":");
				String column = columns.containsKey(field) ? columns.getString(field) : "f" + field;
				fields.put(field, new Field(field, kt[0], column, kt.length > 1 ? kt[1] : null, null));
			}
		});
	}

	public static EntityType get(String name) {
		return Objects.requireNonNull(ALL.get(name), name);
	}

	public String getName() {
		return name;
	}

	/** Creates the id sequence and every table that is missing. */
	public static void createTables() {
		DB.execute(ROUTE, new SqlBuilder().append("CREATE SEQUENCE IF NOT EXISTS phm_id_seq START WITH 1000000"));
		ALL.values().forEach(EntityType::createTable);
	}

	private void createTable() {
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (").append(pk)
				.append(" BIGINT PRIMARY KEY").append(entry ? ", fid BIGINT, fseq INT" : "");
		for (Field f : fields.values()) {
			if (f.entryType != null) {
				f.entryType.createTable();
			} else if (!"id".equals(f.name)) {
				ddl.append(", ").append(f.column).append(' ').append(f.sqlType());
			}
		}
		DB.execute(ROUTE, new SqlBuilder().append(ddl.append(')').toString()));
	}
}
