/*
 * Runs Execute and DrillThrough requests on the Sales cube and checks the answers against SQL over
 * the same tables. An Execute query marks its row set with _ROWS_TOKEN_START_ and _ROWS_TOKEN_END_
 * and is fetched one chunk at a time: the same body is posted with chunkIndex 0, 1, 2 and so on
 * until isComplete is true. Most tests call prepare first, and its caption map turns the member
 * ordinals found in rowsList back into names. Other tests cover expandAll, queries without tokens,
 * empty cells, parse errors, connection cleanup, and the new session that clearCache starts.
 */
package com.melvinix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvinix.proxy.utils.CacheManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import mondrian.olap.MondrianServer;

import org.junit.Test;

public class ExecuteTest extends ProxyTestBase {
	/**
	 * Quantity comes first and Amount second, which fixes their cell columns as 0 and 1.
	 */
	private static final String[] MEASURES = { "[Measures].[Quantity]", "[Measures].[Amount]" };

	/** Loads levels and the hierarchy's members first, as the component does; returns captions by ordinal. */
	private static Map<Integer, String> prepare(long session, String hierarchy) throws Exception {
		post("DiscoverLevels", args(session));
		Map<Integer, String> captions = new HashMap<Integer, String>();
		// hasAllMember with loadAll asks for the whole hierarchy in a single response, so every
		// ordinal gets a caption.
		for (JsonObject member : post("DiscoverMembers", args(session).add("hierarchyUniqueName", hierarchy).add("hasAllMember", true)
				.add("loadAll", true)).getJsonObject("data").getJsonArray("members").getValuesAs(JsonObject.class)) {
			captions.put(member.getInt("ordinal"), member.getString("caption"));
		}
		return captions;
	}

	private static JsonObjectBuilder execute(long session, String query, String rows, int chunk) {
		// Chunks of one run differ only in chunkIndex; requestId is built from the session, so
		// runs in different sessions don't share chunk state.
		return args(session).add("queryString", query).add("rows", Json.createArrayBuilder().add(rows))
				.add("measures", Json.createArrayBuilder().add(MEASURES[0]).add(MEASURES[1])).add("formatted", true)
				.add("requestId", "request-" + session).add("chunkIndex", chunk);
	}

	@Test
	public void executeInChunksMatchesSql() throws Exception {
		long session = sessionId();
		Map<Integer, String> captions = prepare(session, "[Product]");
		String query = "SELECT {[Measures].[Quantity], [Measures].[Amount]} ON COLUMNS, NON EMPTY _ROWS_TOKEN_START_ "
				+ "{[Product].[Product].Members} _ROWS_TOKEN_END_ ON ROWS FROM [Sales] WHERE [Region].[South]";
		JsonObject data = post("Execute", execute(session, query, "[Product]", 0)).getJsonObject("data");
		// The first chunk is not the last, so the later chunks must be fetched.
		assertFalse(data.getBoolean("isComplete"));
		// Each column tuple holds one measure index, 0 and then 1.
		assertEquals("[[[0]],[[1]]]", data.getString("columnsList"));

		// The SQL groups and orders by category and then product, and its row count must match
		// rowsCount.
		List<String[]> expected = sql("SELECT product_name, sum(quantity), sum(amount) FROM sales JOIN product USING (product_id) "
				+ "JOIN region USING (region_id) WHERE region_name = 'South' GROUP BY category, product_name ORDER BY category, product_name");
		JsonArray rows = array(data, "rowsList"), cells = array(data, "cellData");
		assertEquals(expected.size(), data.getInt("rowsCount"));
		for (int i = 0; i < expected.size(); i++) {
			// Index 1 of a row's first tuple element is the member ordinal that prepare mapped to
			// a caption.
			assertEquals(expected.get(i)[0], captions.get(rows.getJsonArray(i).getJsonArray(0).getInt(1)));
			assertEquals(Double.parseDouble(expected.get(i)[1]), cells.getJsonArray(i).getJsonNumber(0).doubleValue(), 0.001);
			assertEquals(Double.parseDouble(expected.get(i)[2]), cells.getJsonArray(i).getJsonNumber(1).doubleValue(), 0.001);
		}
		// Because formatted is true, the formatted cells have as many rows as the raw ones.
		assertEquals(cells.size(), array(data, "cellDataFmt").size());

		int chunk = 1;
		// The chunks are fetched until one reports completion; the bound of 10 fails the test
		// instead of letting it loop forever.
		while (!post("Execute", execute(session, query, "[Product]", chunk)).getJsonObject("data").getBoolean("isComplete")) {
			assertTrue("chunks end", ++chunk < 10);
		}
		// a finished request leaves no chunk state behind
		assertNull(MelvinixProxyServlet.dataChunkTotalRows.get("Sales" + query + "null" + session + "nulltruerequest-" + session));
	}

	@Test
	public void rowsArePagedAcrossChunks() throws Exception {
		long session = sessionId();
		prepare(session, "[Customer]");
		String query = "SELECT {[Measures].[Quantity]} ON COLUMNS, _ROWS_TOKEN_START_ {[Customer].[Customer].Members} _ROWS_TOKEN_END_ "
				+ "ON ROWS FROM [Sales]";
		Set<String> rows = new HashSet<String>();
		// a run given up after its first chunk: the next run's first chunk comes from the cache
		post("Execute", execute(session, query, "[Customer]", 0).add("requestId", "given-up-" + session));
		JsonObject data = post("Execute", execute(session, query, "[Customer]", 0)).getJsonObject("data");
		// 1000 rows come in the first chunk, out of the 1500 that are collected in total.
		assertEquals(1000, data.getInt("rowsCount"));
		// The rows of each unfinished chunk are added before the next chunk is fetched, and the
		// bound of 20 stops a run that never ends.
		for (int chunk = 1; !data.getBoolean("isComplete"); chunk++) {
			for (JsonArray row : array(data, "rowsList").getValuesAs(JsonArray.class)) rows.add(row.toString());
			assertTrue("chunks end", chunk < 20);
			data = post("Execute", execute(session, query, "[Customer]", chunk)).getJsonObject("data");
		}
		// The set drops duplicates, so overlapping or repeated pages would leave fewer than 1500
		// rows.
		assertEquals(1500, rows.size());
	}

	@Test
	public void queryWithoutTokensComesWholeAndErrorsComeBack() throws Exception {
		long session = sessionId();
		// Without tokens, the whole result comes in one chunk. Region's default member, North,
		// slices the single cell, so it equals North's SQL total.
		JsonObject data = post("Execute", execute(session, "SELECT {[Measures].[Quantity]} ON COLUMNS FROM [Sales]", "[Product]", 0))
				.getJsonObject("data");
		assertTrue(data.getBoolean("isComplete"));
		String north = sql("SELECT sum(quantity), 0, 0 FROM sales JOIN region USING (region_id) WHERE region_name = 'North'").get(0)[0];
		assertEquals(north, String.valueOf(array(data, "cellData").getJsonArray(0).getJsonNumber(0).intValue()));
		// a query with no axis gives its single cell, an empty one as null
		data = post("Execute", execute(session, "SELECT FROM [Sales]", "[Product]", 0)).getJsonObject("data");
		assertEquals(north, String.valueOf(array(data, "cellData").getJsonArray(0).getJsonNumber(0).intValue()));
		// A calculated measure that is NULL gives a single empty cell, written as null in both the
		// raw and the formatted array.
		data = post("Execute", execute(session, "WITH MEMBER [Measures].[None] AS NULL SELECT FROM [Sales] WHERE [Measures].[None]",
				"[Product]", 0)).getJsonObject("data");
		assertEquals("[[null]]", data.getString("cellData"));
		assertEquals("[[null]]", data.getString("cellDataFmt"));

		// The missing closing brace makes the query fail to parse, and that error comes back in
		// the response.
		String error = error(post("Execute", execute(session, "SELECT {[Measures].[Quantity] ON COLUMNS FROM [Sales]", "[Product]", 0)));
		assertTrue(error, error.contains("Failed to parse query"));
	}

	@Test
	public void expandAll() throws Exception {
		long session = sessionId();
		prepare(session, "[Product]");
		// A second member request, this time without loadAll, follows prepare.
		post("DiscoverMembers", args(session).add("hierarchyUniqueName", "[Product]").add("hasAllMember", true));
		String query = "WITH SET [set_0_set] AS '[Product].[Product].Members' SELECT {[Measures].[Quantity]} ON COLUMNS, "
				+ "_ROWS_TOKEN_START_ Filter([set_0_set], NOT IsEmpty([Measures].[Quantity])) _ROWS_TOKEN_END_ ON ROWS FROM [Sales]";
		// With expandAll, the named set filtered by NON IsEmpty comes back in one complete chunk.
		JsonObject data = post("Execute", execute(session, query, "[Product]", 0).add("expandAll", true)).getJsonObject("data");
		assertTrue(data.getBoolean("isComplete"));
		assertEquals(7, data.getInt("rowsCount"));
	}

	@Test
	public void drillThrough() throws Exception {
		long session = sessionId();
		// The members, together with the measure, name the cell to drill into.
		JsonObject response = post("DrillThrough", args(session).add("measureUniqueName", "[Measures].[Quantity]")
				.add("members", Json.createArrayBuilder().add("[Product].[Drinks].[Cola]").add("[Region].[South]")));
		assertNull(error(response));
		JsonArray cells = response.getJsonObject("data").getJsonArray("cellData");
		// Row 0 is a header whose column 5 reads Quantity.
		assertEquals("Quantity", cells.getJsonArray(0).getString(5));
		String count = sql("SELECT count(*), 0, 0 FROM sales JOIN product USING (product_id) JOIN region USING (region_id) "
				+ "WHERE product_name = 'Cola' AND region_name = 'South'").get(0)[0];
		// Not counting the header, there is one row for each fact row that SQL counts for Cola in
		// South.
		assertEquals(Integer.parseInt(count), cells.size() - 1);
		assertEquals("Cola", cells.getJsonArray(1).getString(1));

		// A member that does not exist gives an error.
		assertNotNull(error(post("DrillThrough", args(session).add("measureUniqueName", "[Measures].[Quantity]")
				.add("members", Json.createArrayBuilder().add("[Nowhere].[Nobody]")))));
	}

	@Test
	public void eachRequestClosesItsConnections() throws Exception {
		long session = sessionId();
		// With the cache off, every request really runs and opens its connections.
		CacheManager.enabled = false;
		try {
			// Baseline count, taken before any request; the failing request below is counted too.
			int open = openConnections();
			post("DiscoverDimensions", args(0).add("cubeUniqueName", "Nope"));
			for (String endpoint : new String[] { "DiscoverDimensions", "DiscoverHierarchies", "DiscoverLevels", "DiscoverMeasures" }) {
				assertNull(error(post(endpoint, args(session))));
			}
			assertNull(error(post("DiscoverMembers", args(session).add("hierarchyUniqueName", "[Customer]").add("hasAllMember", true))));
			assertNull(error(post("Execute", execute(session, "SELECT {[Measures].[Quantity]} ON COLUMNS, _ROWS_TOKEN_START_ "
					+ "{[Product].[Product].Members} _ROWS_TOKEN_END_ ON ROWS FROM [Sales]", "[Product]", 0))));
			assertNull(error(post("DrillThrough", args(session).add("measureUniqueName", "[Measures].[Quantity]"))));
			// After the requests, including the one that failed, the server holds as many
			// connections as before.
			assertEquals(open, openConnections());
		} finally {
			CacheManager.enabled = true;
		}
	}

	/** The connections that Mondrian's server still holds (its monitor counts two starts for each). */
	private static int openConnections() throws Exception {
		MondrianServer server = MondrianServer.forId(null);
		// connectionMap is a private field of the server, so it is reached through reflection and
		// setAccessible.
		Field connections = server.getClass().getDeclaredField("connectionMap");
		connections.setAccessible(true);
		return ((Map<?, ?>) connections.get(server)).size();
	}

	@Test
	public void clearCacheStartsANewSession() throws Exception {
		long before = sessionId();
		clearCache();
		// clearCache ends the old session, so requests made with it expire.
		assertEquals("ERROR_SESSION_EXPIRED", error(post("DiscoverLevels", args(before).add("roles", "NoCustomer"))));
		// The new session id is greater than the old one.
		assertTrue(sessionId() > before);
	}
}
