/*
 * Tests the Handshaking and Discover endpoints end to end, using helpers inherited from
 * ProxyTestBase: post takes an endpoint name and a JSON body and returns the parsed answer, and
 * error reads its error text. The tests cover version checks, the Sales cube's dimensions,
 * hierarchies, levels and measures, session expiry, request signatures, the response cache,
 * credentials, catalog names and roles. Several tests change shared state, either through
 * clearCache or through the static CacheManager.enabled flag, and restore the flag in finally.
 */
package com.melvinix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvinix.proxy.utils.CacheManager;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.Test;

public class DiscoverTest extends ProxyTestBase {
	/**
	 * Builds the handshaking body; componentVersionLabel is left out.
	 */
	private static JsonObjectBuilder handshake(String componentVersion, String acceleratorMinVersion) {
		return Json.createObjectBuilder().add("componentVersion", componentVersion).add("acceleratorMinVersion", acceleratorMinVersion);
	}

	/**
	 * Collects each element's uniqueName in array order, so comparing lists also checks the order.
	 */
	private static List<String> uniqueNames(JsonArray data) {
		return data.getValuesAs(JsonObject.class).stream().map(o -> o.getString("uniqueName")).collect(Collectors.toList());
	}

	@Test
	public void handshaking() throws Exception {
		JsonObject ok = post("Handshaking", handshake("2.6.11", "2.6.0"));
		assertEquals("2.6.11", ok.getString("version"));
		assertNull(error(ok));
		// A component older than the minimum the accelerator needs gets an error naming that
		// minimum, 2.6.11.
		assertTrue(error(post("Handshaking", handshake("2.5.0", "2.6.0"))).contains("update the component to the minimum required version: 2.6.11"));
		// An accelerator older than the component's stated minimum gets an error naming 9.0.0.
		assertTrue(error(post("Handshaking", handshake("2.6.11", "9.0.0"))).endsWith("update the Accelerator to the minimum required version: 9.0.0"));
	}

	@Test
	public void discoverDimensions() throws Exception {
		JsonObject response = post("DiscoverDimensions", args(0));
		assertNull(error(response));
		// With no roles set, all four dimensions come back, Measures included.
		assertEquals(List.of("[Measures]", "[Product]", "[Region]", "[Customer]"), uniqueNames(response.getJsonArray("data")));
		assertTrue(response.getJsonNumber("sessionId").longValue() > 0);

		assertEquals("The 'Nope' cube either does not exist or has not been processed.",
				error(post("DiscoverDimensions", args(0).add("cubeUniqueName", "Nope"))));
	}

	@Test
	public void discoverHierarchiesLevelsAndMeasures() throws Exception {
		long session = sessionId();
		JsonArray hierarchies = post("DiscoverHierarchies", args(session)).getJsonArray("data");
		assertEquals(List.of("[Measures]", "[Product]", "[Region]", "[Customer]"), uniqueNames(hierarchies));
		assertEquals("[Product].[All Products]", hierarchies.getJsonObject(1).getString("allMemberName"));
		// Region has no All member, so its allMemberName is written as null.
		assertTrue(hierarchies.getJsonObject(2).isNull("allMemberName"));

		JsonArray levels = post("DiscoverLevels", args(session)).getJsonArray("data");
		JsonObject product = levels.getValuesAs(JsonObject.class).stream()
				.filter(l -> l.getString("uniqueName").equals("[Product].[Product]")).findFirst().get();
		assertEquals(2, product.getInt("levelNumber"));
		// properties is an array of pairs; here there is a single pair, Brand and Brand.
		assertEquals(Json.createArrayBuilder().add(Json.createArrayBuilder().add("Brand").add("Brand")).build(),
				product.getJsonArray("properties"));

		assertEquals(List.of("[Measures].[Quantity]", "[Measures].[Amount]"),
				uniqueNames(post("DiscoverMeasures", args(session)).getJsonArray("data")));
	}

	@Test
	public void olderSessionExpires() throws Exception {
		for (String endpoint : new String[] { "DiscoverHierarchies", "DiscoverLevels", "DiscoverMeasures", "DiscoverMembers", "Execute", "DrillThrough" }) {
			// Each request uses the session just before the current one. The endpoint is the
			// assertion message, so a failure names it. requestId is there for Execute.
			assertEquals(endpoint, "ERROR_SESSION_EXPIRED", error(post(endpoint, args(sessionId() - 1).add("requestId", "expired"))));
		}
	}

	@Test
	public void signatureIsChecked() throws Exception {
		String message = "Request signature is not trusted or invalid.";
		// An empty signature never matches the hex HMAC, so it is refused.
		assertEquals(message, error(post("DiscoverDimensions", args(0).add("signature", ""))));
		JsonObject otherRoles = args(0).add("roles", "NoCustomer").build();
		// A signature made for the NoCustomer role does not fit a request that has the default
		// roles.
		assertEquals(message, error(post("DiscoverMeasures", args(sessionId()).add("signature", sign(otherRoles)))));
		// sessionId is not part of the signed data, so a signature made for args(0) fits
		// args(sessionId()).
		assertNull(error(post("DiscoverMeasures", args(sessionId()).add("signature", sign(args(0).build())))));
	}

	@Test
	public void sameRequestIsAnsweredFromTheCache() throws Exception {
		// The body is built once, so both posts send identical fields and hit the same cache
		// entry.
		JsonObject request = args(sessionId()).add("roles", "NoCustomer").build();
		JsonObject first = post("DiscoverMeasures", request);
		assertNull(error(first));
		clearCache();
		// the session is over now, but the cached answer still stands for the same request
		assertEquals(first, post("DiscoverMeasures", request));
		// With the cache off, the same request reaches the session check and fails; finally turns
		// the static flag back on for the other tests.
		CacheManager.enabled = false;
		try {
			assertEquals("ERROR_SESSION_EXPIRED", error(post("DiscoverMeasures", request)));
		} finally {
			CacheManager.enabled = true;
		}
	}

	@Test
	public void credentialsCatalogAndRoles() throws Exception {
		// Credentials are Base64 of user:password.
		String right = Base64.getEncoder().encodeToString("melvinix:melvinix".getBytes());
		String wrong = Base64.getEncoder().encodeToString("melvinix:wrong".getBytes());
		assertNull(error(post("DiscoverDimensions", args(0).add("credentials", right))));
		clearCache(); // Mondrian keeps a loaded schema, and its connection, until its cache is cleared
		assertTrue(error(post("DiscoverDimensions", args(0).add("credentials", wrong))).contains("Error while creating SQL connection"));

		// The catalog name comes back with .xml added, and a name that climbs out with ../ is
		// refused.
		assertEquals("Invalid catalog name: ../Sales.xml", error(post("DiscoverDimensions", args(0).add("catalog", "../Sales"))));
		// The NoCustomer role hides the Customer dimension.
		assertEquals(List.of("[Measures]", "[Product]", "[Region]"),
				uniqueNames(post("DiscoverDimensions", args(0).add("roles", "NoCustomer")).getJsonArray("data")));
		// Region has no All member, so its default member, North, slices the cells
		String query = "SELECT {[Measures].[Quantity]} ON COLUMNS, {[Product].[Category].Members} ON ROWS FROM [Sales]";
		JsonObject data = post("Execute", args(sessionId()).add("roles", "NoCustomer").add("queryString", query).add("requestId", "roles")
				.add("chunkIndex", 0).add("rows", Json.createArrayBuilder().add("[Product]"))
				.add("measures", Json.createArrayBuilder().add("[Measures].[Quantity]"))).getJsonObject("data");
		String drinks = sql("SELECT sum(quantity), 0, 0 FROM sales JOIN product USING (product_id) JOIN region USING (region_id) "
				+ "WHERE category = 'Drinks' AND region_name = 'North'").get(0)[0];
		// The cell for Drinks must equal the SQL total for Drinks in North, to within 0.001.
		assertEquals(Double.parseDouble(drinks), array(data, "cellData").getJsonArray(0).getJsonNumber(0).doubleValue(), 0.001);
	}
}
