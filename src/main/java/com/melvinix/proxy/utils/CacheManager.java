package com.melvinix.proxy.utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shared response cache. An entry's key is the args' class and the values of all their public
 * fields at the time of the call. Past memoryLimit (bytes, 0 for none) the oldest entries go first.
 */
public class CacheManager {
	public static long memoryLimit = 0;
	public static boolean enabled = true;

	private static final CacheManager instance = new CacheManager();

	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();
	private long memoryUsed = 0;

	public static CacheManager GetCache() {
		return instance;
	}

	public synchronized boolean containsKey(Object args) {
		return enabled && entries.containsKey(getKey(args));
	}

	public synchronized Object get(Object args) {
		return enabled ? entries.get(getKey(args)) : null;
	}

	public synchronized void add(Object args, Object value) {
		if (!enabled) {
			return;
		}
		String key = getKey(args);
		Object previous = entries.remove(key);
		if (previous != null) {
			memoryUsed -= sizeOf(key, previous);
		}
		entries.put(key, value);
		memoryUsed += sizeOf(key, value);

		Iterator<Map.Entry<String, Object>> oldest = entries.entrySet().iterator();
		while (memoryLimit > 0 && memoryUsed > memoryLimit && oldest.hasNext()) {
			Map.Entry<String, Object> entry = oldest.next();
			memoryUsed -= sizeOf(entry.getKey(), entry.getValue());
			oldest.remove();
		}
	}

	private static long sizeOf(String key, Object value) {
		return 2L * (key.length() + String.valueOf(value).length());
	}

	private static String getKey(Object args) {
		StringBuilder key = new StringBuilder(args.getClass().getName());
		for (Field field : args.getClass().getFields()) {
			try {
				key.append('\u0000').append(field.getName()).append('=')
					.append(Arrays.deepToString(new Object[] { field.get(args) }));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return key.toString();
	}
}
