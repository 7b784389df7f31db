/*
 * Splits a connect string into ordered key/value pairs, lets callers read or replace values by
 * key, and writes the pairs back joined by ';'. The constructor scans one character at a time,
 * cutting at each ';' that falls outside quotes, and hands each piece through addEntry to set.
 * Because of this, a repeated key keeps its first position but takes its last value.
 */
package com.melvinix.proxy.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a Mondrian connect string such as
 * "Provider=mondrian;Jdbc=...;Catalog=...". A value wrapped in '...' or "..." may hold ';'.
 * Keys match case-insensitively; values are kept as written, quotes included.
 */
public class ConnectionStringBuilder {
	private final List<String[]> entries = new ArrayList<String[]>();

	public ConnectionStringBuilder(String connectionString) {
		StringBuilder part = new StringBuilder();
		char quote = 0;
		for (char c : connectionString.toCharArray()) {
			if (quote == 0 && c == ';') {
				addEntry(part.toString());
				part.setLength(0);
				continue;
			}
			// A quote opens only when it comes right after the piece's first '=', as in
			// Jdbc='a;b'; the ';' inside is then kept, and the matching quote closes it.
			if (quote == 0 && (c == '\'' || c == '"') && part.indexOf("=") == part.length() - 1) {
				quote = c;
			} else if (c == quote) {
				quote = 0;
			}
			part.append(c);
		}
		addEntry(part.toString());
	}

	private void addEntry(String part) {
		int eq = part.indexOf('=');
		// Pieces with no '=' or no key, such as the empty piece after a trailing ';', are dropped.
		if (eq > 0) {
			set(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
	}

	private String[] find(String key) {
		for (String[] entry : entries) {
			if (entry[0].equalsIgnoreCase(key)) {
				return entry;
			}
		}
		return null;
	}

	public String get(String key) {
		String[] entry = find(key);
		return entry == null ? null : entry[1];
	}

	public void set(String key, String value) {
		String[] entry = find(key);
		if (entry == null) {
			entries.add(new String[] { key, value });
		} else {
			entry[1] = value;
		}
	}

	public void jdbcSetCredentials(String user, String password) {
		set("JdbcUser", user);
		set("JdbcPassword", password.indexOf(';') < 0 ? password : "'" + password.replace("'", "''") + "'");
	}

	public String getConnectionString() {
		StringBuilder output = new StringBuilder();
		for (String[] entry : entries) {
			if (output.length() > 0) {
				output.append(';');
			}
			// Values go out exactly as stored, so any surrounding quotes stay.
			output.append(entry[0]).append('=').append(entry[1]);
		}
		return output.toString();
	}
}
