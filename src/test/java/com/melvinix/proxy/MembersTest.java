/*
 * Exercises the DiscoverMembers endpoint of the running proxy over HTTP, with one test for each
 * request form: top of the tree, loadAll, children, ascendants, siblings and search. Each request
 * is built by members() on a session just taken from sessionId(), and most are posted through
 * names(). The assertions rest on the sample cube's fixed data: one All member, 10 cities and 150
 * customers per city give 1 + 10 + 1500 = 1511 [Customer] members.
 */
package com.melvinix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.Test;

/**
 * DiscoverMembers in each form; [Customer] (1511 members) takes the paged branch, where counts
 * come from the count queries.
 */
public class MembersTest extends ProxyTestBase {
	private static JsonObjectBuilder members(String hierarchy) throws Exception {
		// hasAllMember is false only for [Region], so that hierarchy is the one where the server
		// has to add an All member named by allMemberName.
		return args(sessionId()).add("hierarchyUniqueName", hierarchy).add("hasAllMember", !hierarchy.equals("[Region]"));
	}

	/** The members' unique names, after checking that count matches them. */
	private static List<String> names(JsonObjectBuilder args) throws Exception {
		JsonObject response = post("DiscoverMembers", args);
		assertNull(error(response));
		List<JsonObject> members = response.getJsonObject("data").getJsonArray("members").getValuesAs(JsonObject.class);
		// Requires the reported count to equal the number of members returned, so every test going
		// through names() also checks count.
		assertEquals(members.size(), response.getJsonObject("data").getInt("count"));
		return members.stream().map(m -> m.getString("uniqueName")).collect(Collectors.toList());
	}

	@Test
	public void topOfTheTree() throws Exception {
		clearCache(); // a new session, whose member caches are empty
		JsonObject data = post("DiscoverMembers", members("[Customer]")).getJsonObject("data");
		// "all" is the hierarchy's full size, while count covers only the top of the tree: the All
		// member plus 10 cities, so 11.
		assertEquals(1511, data.getInt("all"));
		assertEquals(11, data.getInt("count"));
		// Index 0 is the All member and the cities follow from 1, so City 03 sits at index 4, and
		// its ordinal equals that index.
		JsonObject city = data.getJsonArray("members").getJsonObject(4);
		assertEquals("[Customer].[City 03]", city.getString("uniqueName"));
		assertEquals("[Customer].[All Customers]", city.getString("parentUniqueName"));
		assertEquals(1, city.getInt("levelOrdinal"));
		assertEquals(4, city.getInt("ordinal"));

		// without an All member, one is added at ordinal 0 and the others move one down
		List<JsonObject> regions = post("DiscoverMembers", members("[Region]").add("allMemberName", "[Region].[All Regions]"))
				.getJsonObject("data").getJsonArray("members").getValuesAs(JsonObject.class);
		assertEquals(List.of("[Region].[All Regions]", "[Region].[North]", "[Region].[South]", "[Region].[West]"),
				regions.stream().map(m -> m.getString("uniqueName")).collect(Collectors.toList()));
		// West moved from index 2 to 3 when the All member was added at 0, and it now has that
		// member as its parent at level 1.
		assertEquals("[Region].[All Regions]", regions.get(3).getString("parentUniqueName"));
		assertEquals(1, regions.get(3).getInt("levelOrdinal"));
		assertEquals(3, regions.get(3).getInt("ordinal"));
	}

	@Test
	public void loadAllWithProperties() throws Exception {
		List<JsonObject> all = post("DiscoverMembers", members("[Product]").add("loadAll", true))
				.getJsonObject("data").getJsonArray("members").getValuesAs(JsonObject.class);
		assertEquals(11, all.size());
		assertEquals("[Product].[Drinks].[Water]", all.get(4).getString("uniqueName"));
		assertEquals("[Product].[Drinks]", all.get(4).getString("parentUniqueName"));
		// Properties come back as an array of name and value pairs.
		assertEquals("[[\"Brand\",\"Spring\"]]", all.get(4).getJsonArray("properties").toString());

		// With activeLevel set to the City level, the loaded list still starts with the All
		// member, followed by the first city.
		assertEquals(List.of("[Customer].[All Customers]", "[Customer].[City 00]"),
				names(members("[Customer]").add("loadAll", true).add("activeLevel", "[Customer].[City]")).subList(0, 2));
	}

	@Test
	public void children() throws Exception {
		List<String> children = names(members("[Customer]").add("memberUniqueName", "[Customer].[City 03]"));
		assertEquals(150, children.size());
		// Customers whose number ends in 3 fall under City 03 (0003 here, 0013 below), so 0003 is
		// its first child.
		assertEquals("[Customer].[City 03].[Customer 0003]", children.get(0));
	}

	@Test
	public void ascendants() throws Exception {
		// The path runs from the All member down to the member itself, top first, and includes
		// that member.
		assertEquals(List.of("[Customer].[All Customers]", "[Customer].[City 03]", "[Customer].[City 03].[Customer 0013]"),
				names(members("[Customer]").add("ascendants", "[Customer].[City 03].[Customer 0013]")));
	}

	@Test
	public void siblings() throws Exception {
		List<String> siblings = names(members("[Customer]").add("siblings", "[Customer].[City 03]"));
		assertEquals(10, siblings.size());
		// The member is listed among its own siblings, at its place among the 10 cities.
		assertEquals("[Customer].[City 03]", siblings.get(3));
	}

	@Test
	public void searchIgnoresCaseAndQuotes() throws Exception {
		// The match ignores case; "tomer 110" matches Customer 1100 through 1109, which is 10
		// members, in order.
		List<String> found = names(search("TOMER 110"));
		assertEquals(10, found.size());
		assertEquals("[Customer].[City 00].[Customer 1100]", found.get(0));
		assertEquals(List.of(), names(search("customers"))); // only the All member's caption holds it
		// An apostrophe and double quotes in the phrase give an empty result and no error.
		assertEquals(List.of(), names(search("o'neil \"x\"")));
	}

	private static JsonObjectBuilder search(String phrase) throws Exception {
		return members("[Customer]").add("allMemberName", "[Customer].[All Customers]").add("searchPhrase", phrase);
	}
}
