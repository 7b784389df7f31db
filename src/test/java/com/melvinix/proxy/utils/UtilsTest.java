/*
 * Unit tests for ConnectionStringBuilder and CacheManager that run without the server.
 */
package com.melvinix.proxy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvinix.proxy.vo.args.HandshakingArgs;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void connectStringKeepsQuotedValuesWhole() {
		ConnectionStringBuilder builder = new ConnectionStringBuilder(
				"Provider=mondrian;Jdbc='jdbc:sqlserver://db;databaseName=sales';Catalog=a.xml");
		// The key lookup ignores case, and semicolons inside quotes do not split the value, which
		// keeps its quotes.
		assertEquals("'jdbc:sqlserver://db;databaseName=sales'", builder.get("jdbc"));
		assertNull(builder.get("Role"));

		// Setting CATALOG replaces the existing Catalog value in place under its original
		// spelling, and the credentials are appended, with the password quoted because it contains
		// a semicolon.
		builder.set("CATALOG", "./catalogs/Sales.xml");
		builder.jdbcSetCredentials("reader", "p;w");
		assertEquals("Provider=mondrian;Jdbc='jdbc:sqlserver://db;databaseName=sales';Catalog=./catalogs/Sales.xml;"
				+ "JdbcUser=reader;JdbcPassword='p;w'", builder.getConnectionString());
	}

	@Test
	public void cacheFollowsFieldValuesAndDropsTheOldestPastItsLimit() {
		CacheManager cache = CacheManager.GetCache();
		HandshakingArgs first = new HandshakingArgs(), second = new HandshakingArgs();
		first.componentVersion = "cache-test-1";
		second.componentVersion = "cache-test-2";
		try {
			// memoryLimit is static and shared, so the finally block puts it back to 0.
			CacheManager.memoryLimit = 0;
			cache.add(first, "x".repeat(1000));
			// Entries are found by the key's field values, so changing a field after add makes the
			// key miss, and restoring the field makes it match again.
			first.acceleratorMinVersion = "changed";
			assertFalse(cache.containsKey(first));
			first.acceleratorMinVersion = null;
			assertTrue(cache.containsKey(first));

			CacheManager.memoryLimit = 3000;
			cache.add(second, "y".repeat(1000));
			// Under the 3000 limit, adding the second entry drops the older one.
			assertFalse(cache.containsKey(first));
			assertEquals("y".repeat(1000), cache.get(second));
		} finally {
			CacheManager.memoryLimit = 0;
		}
	}
}
