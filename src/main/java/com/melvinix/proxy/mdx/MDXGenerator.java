package com.melvinix.proxy.mdx;

/**
 * Builds the MDX that MelvinixProxyServlet runs. A member query puts its set, paged by Subset, on
 * axis 1 under an empty axis 0; its count query returns Count() of the same set as the single
 * cell of a calculated measure on axis 0.
 */
public class MDXGenerator {
	private static final String COUNT_MEASURE = "[Measures].[MelvinixCount]";
	private static final String SEARCH_SET = "[MelvinixSearch]";

	public static String members(String cube, String hierarchy, String activeLevel, String properties,
			boolean hasAllMember, boolean loadAll, int fromIndex, int count) {
		return select(cube, "", topOrAllMembers(hierarchy, activeLevel, hasAllMember, loadAll), properties, fromIndex, count);
	}

	public static String countAllMembers(String cube, String hierarchy) {
		return count(cube, "", hierarchy + ".AllMembers");
	}

	/**
	 * Counts the member's children, or the top of the tree when member is null.
	 */
	public static String countMembers(String cube, String hierarchy, String member, boolean hasAllMember) {
		return count(cube, "", member != null ? member + ".Children" : topOrAllMembers(hierarchy, null, hasAllMember, false));
	}

	public static String children(String cube, String member, String properties, int fromIndex, int count) {
		return select(cube, "", member + ".Children", properties, fromIndex, count);
	}

	public static String ascendants(String cube, String member, String properties, int fromIndex, int count) {
		return select(cube, "", "Hierarchize(Ascendants(" + member + "))", properties, fromIndex, count);
	}

	public static String countAscendants(String cube, String hierarchy, String member) {
		return count(cube, "", "Ascendants(" + member + ")");
	}

	public static String siblings(String cube, String member, String properties, int fromIndex, int count) {
		return select(cube, "", member + ".Siblings", properties, fromIndex, count);
	}

	public static String countSiblings(String cube, String hierarchy, String member) {
		return count(cube, "", member + ".Siblings");
	}

	/**
	 * The phrase comes with ' doubled and " removed, so it stands inside "..." in the quoted set.
	 */
	public static String search(String cube, String phrase, String hierarchy, String allMemberName, int fromIndex, int count) {
		return select(cube, searchSet(phrase, hierarchy, allMemberName), SEARCH_SET, null, fromIndex, count);
	}

	public static String countMembersSearch(String cube, String phrase, String hierarchy, String allMemberName) {
		return count(cube, searchSet(phrase, hierarchy, allMemberName), SEARCH_SET);
	}

	/**
	 * Keeps the component's WITH clause, row set (tokens taken out, so unpaged) and FROM ... WHERE
	 * part, under an empty axis 0: axis 1 then holds every row that the chunks page through.
	 */
	public static String CountExecuteRows(String cube, String[] measures, String queryString) {
		String upper = queryString.toUpperCase();
		int start = queryString.indexOf("_ROWS_TOKEN_START_");
		int end = queryString.indexOf("_ROWS_TOKEN_END_");
		String rows = queryString.substring(start + "_ROWS_TOKEN_START_".length(), end);
		return queryString.substring(0, upper.lastIndexOf("SELECT", start)) + "SELECT {} ON COLUMNS, " + rows + " ON ROWS "
				+ queryString.substring(upper.indexOf("FROM", end));
	}

	public static String drillThrough(String cube, String measureUniqueName, String[] members) {
		String query = "DRILLTHROUGH SELECT {" + measureUniqueName + "} ON COLUMNS FROM [" + cube + "]";
		if (members != null && members.length > 0) {
			query += " WHERE (" + String.join(", ", members) + ")";
		}
		return query;
	}

	private static String topOrAllMembers(String hierarchy, String activeLevel, boolean hasAllMember, boolean loadAll) {
		if (loadAll) {
			if (activeLevel == null || activeLevel.isEmpty()) {
				return "Hierarchize(" + hierarchy + ".AllMembers)";
			}
			return "Hierarchize(Filter(" + hierarchy + ".AllMembers, " + hierarchy + ".CurrentMember.Level.Ordinal <= "
					+ activeLevel + ".Ordinal))";
		}
		if (hasAllMember) {
			return "Hierarchize({" + hierarchy + ".Levels(0).Members, " + hierarchy + ".Levels(1).Members})";
		}
		return hierarchy + ".Levels(0).Members";
	}

	private static String searchSet(String phrase, String hierarchy, String allMemberName) {
		String members = hierarchy + ".AllMembers";
		if (allMemberName != null && !allMemberName.isEmpty()) {
			members = "Except(" + members + ", {" + allMemberName + "})";
		}
		return "SET " + SEARCH_SET + " AS 'Filter(" + members + ", InStr(LCase(" + hierarchy + ".CurrentMember.Caption), LCase(\""
				+ phrase + "\")) > 0)' ";
	}

	private static String select(String cube, String with, String set, String properties, int fromIndex, int count) {
		return (with.isEmpty() ? "" : "WITH " + with) + "SELECT {} ON COLUMNS, Subset(" + set + ", " + fromIndex + ", " + count + ")"
				+ (properties != null && !properties.isEmpty() ? " DIMENSION PROPERTIES " + properties : "")
				+ " ON ROWS FROM [" + cube + "]";
	}

	private static String count(String cube, String with, String set) {
		return "WITH " + with + "MEMBER " + COUNT_MEASURE + " AS Count(" + set + ") SELECT {" + COUNT_MEASURE
				+ "} ON COLUMNS FROM [" + cube + "]";
	}
}
