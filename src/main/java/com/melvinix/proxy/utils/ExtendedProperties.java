package com.melvinix.proxy.utils;

import java.util.Properties;

/**
 * Properties with typed getters; a missing or empty value gives the default.
 */
public class ExtendedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public int getInteger(String key, int defaultValue) {
		String value = getProperty(key, "").trim();
		return value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key, "").trim();
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}
}
