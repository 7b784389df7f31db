/*
 * Joins an array or a list of strings with a separator by passing both straight to String.join.
 */
package com.melvinix.proxy.utils;

import java.util.List;

public class ArrayUtils {
	public static String join(String separator, String[] items) {
		return String.join(separator, items);
	}

	public static String join(String separator, List<String> items) {
		return String.join(separator, items);
	}
}
