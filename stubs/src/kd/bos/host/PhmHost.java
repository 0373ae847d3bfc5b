// Stands in for the host platform: boots the stand-in (tables, seed SQL, queues, request context) and runs calls read from standard input.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

public class PhmHost {
	private static final String ROOT = "kd.mmc.phm";

	public static void boot(String... seedFiles) {
		RequestContext.set(new RequestContext(System.getProperty("phm.user.id", "1")));
		EntityType.createTables();
		try {
			for (String file : seedFiles) {
				for (String sql : Files.readString(Paths.get(file)).replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
					if (!sql.isBlank()) {
						DB.execute(DBRoute.of("phm"), new SqlBuilder().append(sql));
					}
				}
			}
			try (InputStream mq = PhmHost.class.getResourceAsStream("/phm/mq.json")) {
				if (mq != null) {
					for (Object q : JSON.parseArray(new String(mq.readAllBytes(), StandardCharsets.UTF_8))) {
						ConsumerDef consumer = new ConsumerDef();
						consumer.setClassName(((JSONObject) q).getString("consumer"));
						QueueDef def = new QueueDef();
						def.setName(((JSONObject) q).getString("name"));
						def.setConsumers(new ArrayList<>(Collections.singletonList(consumer)));
						QueueManager.add(((JSONObject) q).getString("region"), def, true);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String... seedFiles) throws Exception {
		boot(seedFiles);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String previous = null;
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank()) {
				continue;
			}
			String out;
			try {
				out = call(line.trim().split("\\s+"), previous);
			} catch (Throwable e) {
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				out = JSON.toJSONString(Collections.singletonMap("error", String.valueOf(cause.getMessage())));
			}
			System.out.println(out);
			Object result = out.startsWith("{") ? JSON.parseObject(out).get("data") : null;
			previous = result == null || result instanceof String ? (String) result : JSON.toJSONString(result);
		}
		System.exit(0);
	}

	private static String call(String[] words, String previous) throws Exception {
		int dot = words[0].lastIndexOf('.');
		Class<?> cls = find(words[0].substring(0, dot));
		String name = words[0].substring(dot + 1);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		Method method = Arrays.stream(cls.getMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length)
				.findFirst().orElseThrow(() -> new NoSuchMethodException(words[0]));
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = convert("$".equals(args[i]) ? previous : args[i], method.getGenericParameterTypes()[i]);
		}
		Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance(), values);
		if (result instanceof String && ((String) result).matches("(?s)\\s*[\\[{].*")) {
			try {
				JSON.parse((String) result);
				return (String) result;
			} catch (RuntimeException notJson) {
				// printed as a JSON string below
			}
		}
		return JSON.toJSONString(result);
	}

	private static Object convert(String arg, Type type) {
		if (arg == null || "null".equals(arg) && !(type instanceof Class && ((Class<?>) type).isPrimitive())) {
			return null;
		} else if (type == String.class) {
			return arg;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(arg);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(arg);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(arg);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(arg);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(arg);
		}
		return JSON.parseObject(arg, type);
	}

	/** The class kd.mmc.phm.<name>, else the first class of that simple name under kd.mmc.phm (class folders). */
	private static Class<?> find(String name) throws Exception {
		try {
			return Class.forName(ROOT + "." + name);
		} catch (ClassNotFoundException e) {
			String file = name + ".class";
			Enumeration<URL> roots = PhmHost.class.getClassLoader().getResources(ROOT.replace('.', '/'));
			while (roots.hasMoreElements()) {
				Path root = Paths.get(roots.nextElement().toURI());
				try (Stream<Path> paths = Files.walk(root)) {
					Path found = paths.filter(p -> p.getFileName().toString().equals(file)).findFirst().orElse(null);
					if (found != null) {
						String relative = root.relativize(found).toString().replace(File.separatorChar, '.');
						return Class.forName(ROOT + "." + relative.substring(0, relative.length() - ".class".length()));
					}
				}
			}
			throw e;
		}
	}
}
