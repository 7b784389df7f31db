/*
 * Exposes REST endpoints for OLAP metadata discovery, member lookup, cell data, drill-through,
 * handshaking and cache clearing. Each data endpoint follows the same steps: check the request
 * signature, return a stored response string from the CacheManager on a hit, reject session ids
 * older than the current one, build an MDX query through MDXGenerator where needed, delegate the
 * backend work to the abstract methods a subclass supplies, then cache the serialized response.
 * Static maps shared by all instances hold the current session id, discovered levels and members,
 * per-hierarchy member counts and the paging state of multi-chunk Execute and expand-all queries.
 * Connection strings are built from the static base string and catalogs path plus per-request
 * catalog, Base64 credentials and roles.
 */
package com.melvinix.proxy;

import com.melvinix.proxy.mdx.MDXGenerator;
import com.melvinix.proxy.utils.CacheManager;
import com.melvinix.proxy.utils.ConnectionStringBuilder;
import com.melvinix.proxy.utils.LoggerLocator;
import com.melvinix.proxy.utils.RequestValidator;
import com.melvinix.proxy.vo.DataSetVO;
import com.melvinix.proxy.vo.DimensionVO;
import com.melvinix.proxy.vo.DrillThroughVO;
import com.melvinix.proxy.vo.ErrorVO;
import com.melvinix.proxy.vo.HierarchyVO;
import com.melvinix.proxy.vo.LevelVO;
import com.melvinix.proxy.vo.MeasureVO;
import com.melvinix.proxy.vo.MemberVO;
import com.melvinix.proxy.vo.args.DiscoverArgs;
import com.melvinix.proxy.vo.args.DiscoverMembersArgs;
import com.melvinix.proxy.vo.args.DrillThroughArgs;
import com.melvinix.proxy.vo.args.ExecuteArgs;
import com.melvinix.proxy.vo.args.HandshakingArgs;
import com.melvinix.proxy.vo.responses.DataResponse;
import com.melvinix.proxy.vo.responses.DiscoverDimensionsResponse;
import com.melvinix.proxy.vo.responses.DiscoverHierarchiesResponse;
import com.melvinix.proxy.vo.responses.DiscoverLevelsResponse;
import com.melvinix.proxy.vo.responses.DiscoverMeasuresResponse;
import com.melvinix.proxy.vo.responses.DiscoverMembersResponse;
import com.melvinix.proxy.vo.responses.DrillThroughResponse;
import com.melvinix.proxy.vo.responses.HandshakingResponse;
import com.melvinix.proxy.vo.responses.MembersResponseVO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.eclipse.persistence.internal.oxm.conversion.Base64;

/**
 *
 * Proxy servlet which is used to work with OLAP data. The class is responsible
 * for handling "Execute", "DiscoverMembers", "DiscoverDimensions", "DiscoverHierarchies",
 * "DiscoverLevels", "DiscoverMeasures", "DrillThrough", "Handshaking" requests.
 */
public abstract class MelvinixProxyServlet {

    /**
     * Format templates take the required minimum version as argument %1$s; handshaking fills them.
     */
    protected static final String ERROR_COMPONENT_VERSION_COMPATIBILITY = "Your current version of Melvinix Pivot Table & Charts is not compatible with Melvinix Accelerator.\n\nPlease update the component to the minimum required version: %1$s";
    protected static final String ERROR_ACCELERATOR_VERSION_COMPATIBILITY = "Your current version of Melvinix Accelerator is not compatible with Melvinix Pivot Table & Charts.\n\nPlease update the Accelerator to the minimum required version: %1$s";
    protected static final String ERROR_REQUEST_SIGNATURE = "Request signature is not trusted or invalid.";
    protected static final String ERROR_CUBE_NOT_FOUND = "The '%s' cube either does not exist or has not been processed.";
    /**
     * The token itself becomes the error message when a request's session id is older than the
     * current one, so clients receive a fixed code rather than prose.
     */
    protected static final String ERROR_SESSION_EXPIRED = "ERROR_SESSION_EXPIRED";
    /**
     * Shared by every instance: seconds since the epoch at class load, replaced by clearCache;
     * requests carrying a smaller id are treated as expired by isSessionExpired.
     */
    protected static long sessionId = generateSessionId();

    /**
     * Base string handed to ConnectionStringBuilder; catalogsPath is prefixed to each catalog file
     * name, and when empty the catalog path check in getConnectionString is skipped.
     */
    public static String connectionString = "";
    public static String catalogsPath = "";

    @Context
    protected ServletContext context;
    protected Logger log = LoggerLocator.getLogger();
    protected CacheManager cacheManager = CacheManager.GetCache();

    /**
     * Splits both versions on dots and compares segment by segment as integers, returning -1, 0 or
     * 1; e.g. "2.8" vs "2.8.1" compares 2=2, 8=8, then 0<1 and returns -1. A non-numeric segment
     * throws NumberFormatException, and a null version other than the same reference throws on
     * split.
     */
    private byte compareVersions(String versionA, String versionB) {
        // Reference equality is only a shortcut; equal strings held in different objects still
        // reach 0 through the loop.
        if (versionA == versionB) {
            return 0;
        }

        String[] arrA = versionA.split("\\.");
        String[] arrB = versionB.split("\\.");

        // a missing segment counts as 0
        for (int i = 0; i < Math.max(arrA.length, arrB.length); i++) {
            int numA = (i < arrA.length ? Integer.parseInt(arrA[i]) : 0);
            int numB = (i < arrB.length ? Integer.parseInt(arrB[i]) : 0);
            if (numA < numB) {
                return -1;
            } else if (numA > numB) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Performs no signature, cache or session checks. Reports at most one error, testing the
     * client version first, and always returns this server's version, even alongside an error.
     */
    @POST
	@Path("/Handshaking")
	@Consumes(MediaType.APPLICATION_JSON)
	public String handshaking(HandshakingArgs args) {
        // A non-null label replaces the numeric version, so the label must also be dot-separated
        // integers for compareVersions.
        if (args.componentVersionLabel != null) {
            args.componentVersion = args.componentVersionLabel;
        }

		log.info("Handshaking... " + args.componentVersion);
		HandshakingResponse response = new HandshakingResponse();

        // E.g. client "2.7" against minimum "2.8" gives -1, so the component-too-old error is set
        // and the accelerator check is skipped.
        if (compareVersions(args.componentVersion, MelvinixProxy.COMPONENT_MIN_VERSION) == -1) {
            response.error = ErrorVO.createError(String.format(ERROR_COMPONENT_VERSION_COMPATIBILITY, MelvinixProxy.COMPONENT_MIN_VERSION));
            log.warning(response.error.message);
        } else if (compareVersions(MelvinixProxy.VERSION_NUMBER, args.acceleratorMinVersion) == -1) {
            response.error = ErrorVO.createError(String.format(ERROR_ACCELERATOR_VERSION_COMPATIBILITY, args.acceleratorMinVersion));
            log.warning(response.error.message);
        }

        response.version = MelvinixProxy.VERSION_NUMBER;

		return response.toString();
	}

	/**
	 * Only endpoint that hands out a session id and the only data endpoint that skips the expiry
	 * check; the id returned in the response is what the client sends to the other endpoints.
	 */
	@POST
	@Path("/DiscoverDimensions")
	@Consumes(MediaType.APPLICATION_JSON)
	public String discoverDimensions(DiscoverArgs args) {
		log.info("Loading dimensions...");
		DiscoverDimensionsResponse response = new DiscoverDimensionsResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		// args is the cache key, so the method name is written into it before the lookup to keep
		// it part of the key state used for containsKey and add.
		args.method = "discoverDimensions";

		// A missing or non-positive id is replaced by the current server session id, which is then
		// echoed in the response.
		if (args.sessionId <= 0) {
            args.sessionId = sessionId;
        }

		// A hit returns the stored serialized string as is and skips the backend entirely.
		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		try {
			long start = System.currentTimeMillis();

			response.data = getDimensions(args);
			response.sessionId = args.sessionId;

			// Only successful responses are cached; an exception leaves the error response
			// uncached, so a retry queries the backend again.
			cacheManager.add(args, response.toString());
			log.info(String.format("Dimensions: %1$s loaded [%2$s ms]", response.data.length, System.currentTimeMillis() - start));
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return response.toString();
	}

	/**
	 * The cache lookup comes before the expiry check, so an already cached response is still
	 * returned to a client holding an expired session id.
	 */
	@POST
	@Path("/DiscoverHierarchies")
	@Consumes(MediaType.APPLICATION_JSON)
	public String discoverHierarchies(DiscoverArgs args) {
		log.info("Loading hierarchies...");
		DiscoverHierarchiesResponse response = new DiscoverHierarchiesResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		args.method = "discoverHierarchies";

		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		if (isSessionExpired(args.sessionId, sessionId)) {
			response.error = ErrorVO.createError(ERROR_SESSION_EXPIRED);
			log.log(Level.SEVERE, response.error.message);
			return response.toString();
		}

		try {
			long start = System.currentTimeMillis();

			response.data = getHierarchies(args);
			cacheManager.add(args, response.toString());
			log.info(String.format("Hierarchies: %1$s loaded [%2$s ms]", response.data.length, System.currentTimeMillis() - start));
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return response.toString();
	}

	/**
	 * Besides answering the request, stores the levels in the static level map that execute and
	 * expandAll read through getLevelsFromCache.
	 */
	@POST
	@Path("/DiscoverLevels")
	@Consumes(MediaType.APPLICATION_JSON)
	public String discoverLevels(DiscoverArgs args) {
		log.info("Loading levels...");
		DiscoverLevelsResponse response = new DiscoverLevelsResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		args.method = "discoverLevels";

		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		if (isSessionExpired(args.sessionId, sessionId)) {
			response.error = ErrorVO.createError(ERROR_SESSION_EXPIRED);
			log.log(Level.SEVERE, response.error.message);
			return response.toString();
		}

		try {
			long start = System.currentTimeMillis();

			response.data = getLevels(args);
			cacheManager.add(args, response.toString());
			// Keyed by catalog, cube and roles only, so the levels are shared across credentials
			// and sessions.
			addLevelsToCache(args.catalog, args.cubeUniqueName, response.data, args.roles);

			log.info(String.format("Levels: %1$s loaded [%2$s ms]", response.data.length, System.currentTimeMillis() - start));
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return response.toString();
	}

	/**
	 * Static map: concatenated catalog+cube+roles key, then level unique name to level. E.g.
	 * catalog "Sales", cube "[Cube]", roles null gives key "Sales[Cube]null". Cleared by
	 * clearCache.
	 */
	private static Map<String, Map<String, LevelVO>> _levelsCache = Collections.synchronizedMap(new HashMap<String, Map<String, LevelVO>>());

	/**
	 * The first level stored under a unique name is kept; later levels with the same unique name
	 * are ignored.
	 */
	protected void addLevelsToCache(String catalog, String cube, LevelVO[] levels, String roles) {
		String key = catalog + cube + roles;
		if (!_levelsCache.containsKey(key)) {
			_levelsCache.putIfAbsent(key, Collections.synchronizedMap(new HashMap<String, LevelVO>()));
		}
		for (LevelVO level : levels) {
			if (!_levelsCache.get(key).containsKey(level.uniqueName)) {
				_levelsCache.get(key).putIfAbsent(level.uniqueName, level);
			}
		}
	}

	/**
	 * Creates an empty inner map when the key is absent, so callers get a non-null map; it is the
	 * live shared map, not a copy.
	 */
	public Map<String, LevelVO> getLevelsFromCache(String catalog, String cube, String roles) {
		String key = catalog + cube + roles;
		if (!_levelsCache.containsKey(key)) {
			_levelsCache.putIfAbsent(key, Collections.synchronizedMap(new HashMap<String, LevelVO>()));
		}
		return _levelsCache.get(key);
	}

	@POST
	@Path("/DiscoverMeasures")
	@Consumes(MediaType.APPLICATION_JSON)
	public String discoverMeasures(DiscoverArgs args) {
		log.info("Loading measures...");
		DiscoverMeasuresResponse response = new DiscoverMeasuresResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		args.method = "discoverMeasures";

		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		if (isSessionExpired(args.sessionId, sessionId)) {
			response.error = ErrorVO.createError(ERROR_SESSION_EXPIRED);
			log.log(Level.SEVERE, response.error.message);
			return response.toString();
		}

		try {
			long start = System.currentTimeMillis();

			response.data = getMeasures(args);
			cacheManager.add(args, response.toString());
			log.info(String.format("Measures: %1$s loaded [%2$s ms]", response.data.length, System.currentTimeMillis() - start));
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return response.toString();
	}

    /**
     * Page size of member queries; chunk 2 starts at offset 2 * 10000 = 20000.
     */
    protected final int MEMBERS_CHUNK_SIZE = 10000;

	/**
	 * Unlike the discover endpoints, no method name is set on args before the cache lookup. Chunk
	 * 0 also counts members, and non-search results are merged into the static member cache used
	 * later by execute.
	 */
	@POST
	@Path("/DiscoverMembers")
	@Consumes(MediaType.APPLICATION_JSON)
	public String discoverMembers(DiscoverMembersArgs args) {
		log.info("Loading members..." + args.hierarchyUniqueName + " - " + args.chunkIndex);
		DiscoverMembersResponse response = new DiscoverMembersResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		if (isSessionExpired(args.sessionId, sessionId)) {
			response.error = ErrorVO.createError(ERROR_SESSION_EXPIRED);
			log.log(Level.SEVERE, response.error.message);
			return response.toString();
		}

		try {
			long start = System.currentTimeMillis();
			String catalog = args.catalog;
			String cubeUniqueName = args.cubeUniqueName;
			String hierarchyUniqueName = args.hierarchyUniqueName;
			String memberUniqueName = args.memberUniqueName;
			String properties = args.properties;

			String searchPhrase = args.searchPhrase;
			if (searchPhrase != null) {
				// Single quotes are doubled and double quotes dropped, e.g. O'Neil"s becomes
				// O''Neils; _countMembers repeats the same steps.
				searchPhrase = searchPhrase.replaceAll("'", "''");
				searchPhrase = searchPhrase.replaceAll("\"", "");
				log.info("searchPhrase " + searchPhrase);
			}
			// An empty phrase after stripping counts as no search, so a phrase made only of double
			// quotes falls through to the other query kinds.
			boolean isSearch = (searchPhrase != null && !searchPhrase.isEmpty());
			String ascendants = args.ascendants;
			String siblings = args.siblings;
			String activeLevel = args.activeLevel;
			Boolean hasAllMember = args.hasAllMember;
			String allMemberName = args.allMemberName;
			int fromIndex = args.chunkIndex * MEMBERS_CHUNK_SIZE;
			Boolean loadAll = args.loadAll;

			MembersResponseVO output = new MembersResponseVO();

			// Only the first chunk counts the whole hierarchy; when loadAll is false and the total
			// is at most 1000, all members are loaded in one go instead of paging.
			if (args.chunkIndex == 0){
				output.all = _countMembers(args, true);

				if (!loadAll) {
					loadAll = (output.all <= 1000);
				}
			}

			String queryString = "";
			// The first matching input decides the query, in the order search, children of a
			// member, ascendants, siblings, then plain members of the hierarchy.
			if (isSearch) {
				queryString = MDXGenerator.search(cubeUniqueName, searchPhrase, hierarchyUniqueName, allMemberName, fromIndex, MEMBERS_CHUNK_SIZE);
			} else if (memberUniqueName != null && !memberUniqueName.isEmpty()) {
				queryString = MDXGenerator.children(cubeUniqueName, memberUniqueName, properties, fromIndex, MEMBERS_CHUNK_SIZE);
			} else if (ascendants != null && !ascendants.isEmpty()) {
				queryString = MDXGenerator.ascendants(cubeUniqueName, ascendants, properties, fromIndex, MEMBERS_CHUNK_SIZE);
			} else if (siblings != null && !siblings.isEmpty()) {
				queryString = MDXGenerator.siblings(cubeUniqueName, siblings, properties, fromIndex, MEMBERS_CHUNK_SIZE);
			} else {
				queryString = MDXGenerator.members(cubeUniqueName, hierarchyUniqueName, activeLevel, properties, hasAllMember, loadAll, fromIndex, MEMBERS_CHUNK_SIZE);
			}
			log.info(queryString);

			// Members already cached for this catalog, cube, roles, credentials and session,
			// grouped by hierarchy.
			Map<String, Map<String, MemberVO>> allMembers = getMembersFromCache(catalog, cubeUniqueName,
					args.roles, args.credentials, args.sessionId);
			Map<String, MemberVO> _members = new HashMap<String, MemberVO>();

			// When the hierarchy is cached, the offset passed to getMembers becomes the number of
			// cached members and the cached map is handed over for reuse; the query string keeps
			// the chunk offset computed earlier.
			if (allMembers != null && allMembers.containsKey(hierarchyUniqueName)) {
				fromIndex = allMembers.get(hierarchyUniqueName).size();
				_members = allMembers.get(hierarchyUniqueName);
			}

			output.members = getMembers(args, queryString, fromIndex, _members, isSearch);

			// The count is filled only on chunk 0: the returned length when everything was loaded,
			// else a second count query with the request's filters.
			if (args.chunkIndex == 0) {
				output.count = (loadAll ? output.members.length : _countMembers(args, false));
			}

			// Search results are kept out of the member cache, so the cache holds only members
			// reached by browsing.
			if (searchPhrase == null || searchPhrase.isEmpty()) {
				addMembersToCache(catalog, cubeUniqueName, hierarchyUniqueName, output.members, args.roles,
					args.credentials, args.sessionId);
			}

			response.data = output;
			// The cached string includes the chunk 0 totals, so a repeated identical request gets
			// them back without recounting.
			cacheManager.add(args, response.toString());

			log.info(String.format("Members of %1$s: %2$s loaded [%3$s ms]",
					args.hierarchyUniqueName, response.data.members.length, System.currentTimeMillis() - start));
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return response.toString();
	}

	/**
	 * Keyed by hierarchy unique name alone, across cubes and catalogs; each successful count
	 * overwrites the entry, so after a chunk 0 that counts twice, the filtered count is the one
	 * kept. Read by the expand-all sizing.
	 */
	protected static Map<String, Integer> memberCounts = Collections.synchronizedMap(new HashMap<String, Integer>());

	/**
	 * Picks a count query in the order all members, search, member, ascendants, siblings, default;
	 * isAll overrides every filter. Any failure is logged and yields 0 without touching
	 * memberCounts.
	 */
	protected int _countMembers(DiscoverMembersArgs args, Boolean isAll) {
		log.info("Counting members ... " + args.hierarchyUniqueName + " - " + isAll);

		String cubeUniqueName = args.cubeUniqueName,
			hierarchyUniqueName = args.hierarchyUniqueName,
			memberUniqueName = args.memberUniqueName,
			searchPhrase = args.searchPhrase;
		if (searchPhrase != null) {
			searchPhrase = searchPhrase.replaceAll("'", "''");
			searchPhrase = searchPhrase.replaceAll("\"", "");
		}
		String allMemberName = args.allMemberName,
			ascendants = args.ascendants,
			siblings = args.siblings;
		Boolean hasAllMember = args.hasAllMember;

		try {
			long start = System.currentTimeMillis();
			String queryString = "";

			if (isAll) {
				queryString = MDXGenerator.countAllMembers(cubeUniqueName, hierarchyUniqueName);
			} else if (searchPhrase != null && !searchPhrase.isEmpty()) {
				queryString = MDXGenerator.countMembersSearch(cubeUniqueName, searchPhrase, hierarchyUniqueName, allMemberName);
			} else if (memberUniqueName != null && !memberUniqueName.isEmpty()) {
				queryString = MDXGenerator.countMembers(cubeUniqueName, hierarchyUniqueName, memberUniqueName, hasAllMember);
			} else if (ascendants != null && !ascendants.isEmpty()) {
				queryString = MDXGenerator.countAscendants(cubeUniqueName, hierarchyUniqueName, ascendants);
			} else if (siblings != null && !siblings.isEmpty()) {
				queryString = MDXGenerator.countSiblings(cubeUniqueName, hierarchyUniqueName, siblings);
			} else {
				queryString = MDXGenerator.countMembers(cubeUniqueName, hierarchyUniqueName, null, hasAllMember);
			}
			log.info("Hierarachy: " + hierarchyUniqueName);
			log.info("Search phrase: " + searchPhrase);
			log.info("Member: " + memberUniqueName);
			log.info(queryString);

			// Delegated to the subclass with the raw catalog, credentials and roles.
			int count = countMembers(args.catalog, queryString, args.credentials, args.roles);
			log.info(String.format("Count members of %1$s: %2$s [%3$s ms]",
					hierarchyUniqueName, count, System.currentTimeMillis() - start));
			memberCounts.put(hierarchyUniqueName, count);
			return count;
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Static map with three levels: catalog+cube+roles+credentials+sessionId key, hierarchy unique
	 * name, member unique name. Including the session id means members cached under an old session
	 * are not found under a new one.
	 */
	private static Map<String, Map<String, Map<String, MemberVO>>> _membersCache = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, MemberVO>>>());

	/**
	 * Creates missing levels on demand; the first member stored under a unique name is kept and
	 * duplicates are ignored.
	 */
	protected void addMembersToCache(String catalog, String cube, String hierarchy, MemberVO[] allMembers, String roles,
			String credentials, long sessionId) {
		String key = catalog + cube + roles + credentials + sessionId;
		if (!_membersCache.containsKey(key)) {
			_membersCache.putIfAbsent(key, Collections.synchronizedMap(new HashMap<String, Map<String, MemberVO>>()));
		}
		if (!_membersCache.get(key).containsKey(hierarchy)) {
			_membersCache.get(key).putIfAbsent(hierarchy, Collections.synchronizedMap(new HashMap<String, MemberVO>()));
		}
		for (MemberVO member : allMembers) {
			if (!_membersCache.get(key).get(hierarchy).containsKey(member.uniqueName)) {
				_membersCache.get(key).get(hierarchy).putIfAbsent(member.uniqueName, member);
			}
		}
	}

	/**
	 * Never returns null for a new key; an empty map is created and stored first.
	 */
	public Map<String, Map<String, MemberVO>> getMembersFromCache(String catalog, String cube, String roles,
			String credentials, long sessionId) {
		String key = catalog + cube + roles + credentials + sessionId;
		if (!_membersCache.containsKey(key)) {
			_membersCache.putIfAbsent(key, Collections.synchronizedMap(new HashMap<String, Map<String, MemberVO>>()));
		}
		return _membersCache.get(key);
	}

	/**
	 * Paging state of Execute queries keyed by dataChunkId: next chunk size, start offset and
	 * total row count; all three are removed once a query completes.
	 */
	protected static Map<String, Integer> dataChunkSize = Collections.synchronizedMap(new HashMap<String, Integer>());
	protected static Map<String, Integer> dataChunkFromIndex = Collections.synchronizedMap(new HashMap<String, Integer>());
	protected static Map<String, Integer> dataChunkTotalRows = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Maps a query identity without its request id to the first request id whose responses were
	 * cached for it.
	 */
	protected static Map<String, String> dataChunkCacheRequestIds = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Either delegates to expandAll or pages the rows through Subset with a chunk size that adapts
	 * to how long each chunk takes; all chunks of one query share state through the dataChunk
	 * maps, keyed without the chunk index.
	 */
	@POST
	@Path("/Execute")
	@Consumes(MediaType.APPLICATION_JSON)
	public String execute(ExecuteArgs args) {
		log.info("Execute " + args.chunkIndex + " - " + cacheManager.containsKey(args));
		DataResponse response = new DataResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		String requestId = args.requestId;
		// Cleared on args before the cache lookup and every cacheManager.add, so it takes no part
		// in the cache key state; the local copy still goes into dataChunkId.
		args.requestId = null;

		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		if (isSessionExpired(args.sessionId, sessionId)) {
			response.error = ErrorVO.createError(ERROR_SESSION_EXPIRED);
			log.log(Level.SEVERE, response.error.message);
			return response.toString();
		}

		// The expand-all path shares the signature, cache and session checks above but none of the
		// adaptive paging below.
		if (args.expandAll) {
			return expandAll(args);
		}
		try {
			String catalog = args.catalog;
			String cubeUniqueName = args.cubeUniqueName;
			String queryString = args.queryString;
			// Null arrays become empty ones so the subclass never receives null.
			String[] columns = (args.columns == null ? new String[0] : args.columns);
			String[] rows = (args.rows == null ? new String[0] : args.rows);
			String[] measures = (args.measures == null ? new String[0] : args.measures);

			int totalRows = 0;
			boolean noChunks = false;
			String dataChunkId = catalog + queryString + args.credentials + args.sessionId + args.roles + args.formatted + requestId;

			// First use of a query starts at offset 0 with 1000 rows.
			int size = (dataChunkSize.containsKey(dataChunkId) ? dataChunkSize.get(dataChunkId) : 1000);
			int from = (dataChunkFromIndex.containsKey(dataChunkId) ? dataChunkFromIndex.get(dataChunkId) : 0);

			// E.g. from 0 and size 1000 turns _ROWS_TOKEN_START_ rows _ROWS_TOKEN_END_ into
			// Subset( rows , 0, 1000); a query without tokens is left unchanged.
			String _queryString = queryString.replace("_ROWS_TOKEN_START_", "Subset(");
			_queryString = _queryString.replace("_ROWS_TOKEN_END_", ", " + from + ", " + size + ")");

			log.info("chunk: " + args.chunkIndex + ", from: " + from + ", size: " + size);
			log.info("query: " + _queryString);

			long start = System.currentTimeMillis();
			// Rows are counted once per query identity; a query without the start token is treated
			// as a single chunk with totalRows 1 and is marked complete below.
			if (!dataChunkTotalRows.containsKey(dataChunkId)) {

				if (queryString.indexOf("_ROWS_TOKEN_START_") == -1) {
					noChunks = true;
					totalRows = 1;
				} else {
					totalRows = _countDataSetRows(args, measures, queryString);
				}
				dataChunkTotalRows.put(dataChunkId, totalRows);
			} else {
				totalRows = dataChunkTotalRows.get(dataChunkId);
			}

			response.data = getDataSet(catalog, _queryString, rows, columns, measures, getMembersFromCache(catalog,
					cubeUniqueName, args.roles, args.credentials, args.sessionId), args.credentials, args.roles,
					getLevelsFromCache(catalog, cubeUniqueName, args.roles), args.formatted);

			// After the first non-empty chunk, size is set to 2000000 / duration, e.g. 400 ms
			// gives 5000 and 0 ms gives 1000100. Later chunks advance the stored offset by the
			// size just used, then grow it to 1.2 * size + 100 when under 10 s, e.g. 5000 becomes
			// 6100, otherwise shrink it to 90%, never below 100.
			if (response.data.rowsCount > 0) {
				response.data.isComplete = false;
				int duration = (int) (System.currentTimeMillis() - start);
				log.info("Execute - duration: " + duration);
				if (args.chunkIndex == 0) {
					size = (duration > 0 ? 2000000 / duration : 1000100);
					dataChunkFromIndex.put(dataChunkId, 0);
				} else {
					dataChunkFromIndex.put(dataChunkId, (from + size));

					if (duration < 10000) {
						size = (int) (1.2 * size) + 100;
					} else {
						size = (int) (size * 0.9);
					}

					if (size < 100) {
						size = 100;
					}
				}
				dataChunkSize.put(dataChunkId, size);
				log.info("Execute - set chunk size: " + size);

				log.info("Execute - OK! " + (response.data.rowsCount * response.data.columnsCount) + " cells [" + duration + " ms]");
			} else {

				// An empty chunk advances the offset the same way and marks the data complete once
				// from + size passes totalRows. The next size depends on totalRows: under 20000
				// half of it, under 200000 a fifth, under 1000000 a hundredth, otherwise 100000;
				// e.g. 50000 rows give 10000.
				if (args.chunkIndex == 0) {
					dataChunkFromIndex.put(dataChunkId, 0);
				} else {
					dataChunkFromIndex.put(dataChunkId, (from + size));
				}

				if (from + size > totalRows) {
					response.data.isComplete = true;
				}

				if (totalRows < 20000) {
					dataChunkSize.put(dataChunkId, totalRows / 2);
				} else if (totalRows < 200000) {
					dataChunkSize.put(dataChunkId, totalRows / 5);
				} else if (totalRows < 1000000) {
					dataChunkSize.put(dataChunkId, totalRows / 100);
				} else {
					dataChunkSize.put(dataChunkId, 100000);
				}
				log.info("Execute - empty [" + (System.currentTimeMillis() - start) + " ms]");
			}

			if (noChunks) {
				response.data.isComplete = true;
			}
			// Removing the state makes a later run of the same query start again at offset 0 with
			// a fresh row count.
			if (response.data.isComplete) {
				dataChunkSize.remove(dataChunkId);
				dataChunkFromIndex.remove(dataChunkId);
				dataChunkTotalRows.remove(dataChunkId);
			}
			// Only the first request id seen for a query identity writes to the response cache;
			// responses for other request ids are still returned but not cached.
			String dataChunkIdWithoutRequestId = dataChunkId.replace(requestId, "");

			if (dataChunkCacheRequestIds.containsKey(dataChunkIdWithoutRequestId)) {
				if (dataChunkCacheRequestIds.get(dataChunkIdWithoutRequestId).equals(requestId)) {
					cacheManager.add(args, response.toString());
				}
			} else {
				dataChunkCacheRequestIds.put(dataChunkIdWithoutRequestId, requestId);
				cacheManager.add(args, response.toString());
			}
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		log.info("Execute end");
		return response.toString();
	}

	/**
	 * Reached only from execute after its checks. The query is split by modifyExpandAllQuery, and
	 * completion is read from the marker it leaves in dataChunkFromTuple.
	 */
	public String expandAll(ExecuteArgs args) {
		log.info("Expand all - " + args.chunkIndex);

		DataResponse response = new DataResponse();

		try {
			String catalog = args.catalog;
			String cubeUniqueName = args.cubeUniqueName;
			String queryString = args.queryString;
			String[] columns = (args.columns == null ? new String[0] : args.columns);
			String[] rows = (args.rows == null ? new String[0] : args.rows);
			String[] measures = (args.measures == null ? new String[0] : args.measures);

			String _queryString = modifyExpandAllQuery(queryString, rows, args.chunkIndex);

			log.info("chunk: " + args.chunkIndex);
			log.info("query: " + _queryString);

			long start = System.currentTimeMillis();
			response.data = getDataSet(catalog, _queryString, rows, columns, measures, getMembersFromCache(catalog,
					cubeUniqueName, args.roles, args.credentials, args.sessionId), args.credentials, args.roles,
					getLevelsFromCache(catalog, cubeUniqueName, args.roles), args.formatted);

			// The marker under the plain query string is null once the last window has been
			// produced or when no splitting was needed.
			response.data.isComplete = (dataChunkFromTuple.get(queryString) == null);

			int duration = (int) (System.currentTimeMillis() - start);

			log.info("Expand all - OK! " + (response.data.rowsCount * response.data.columnsCount) + " cells ["
					+ duration + " ms]");

			cacheManager.add(args, response.toString());

		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		log.info("Expand all end");
		return response.toString();
	}

	/**
	 * Wraps the query in a row-count query and delegates counting to the subclass; any failure is
	 * logged and gives 0.
	 */
	protected int _countDataSetRows(ExecuteArgs args, String[] measures, String queryString) {
		log.info("Counting rows ...");
		try {
			long start = System.currentTimeMillis();

			queryString = MDXGenerator.CountExecuteRows(args.cubeUniqueName, measures, queryString);
			log.info(queryString);
			int count = countDataSetRows(args.catalog, queryString, args.credentials, args.roles);
			log.info(String.format("Total rows: %1$s [%2$s ms]", count, System.currentTimeMillis() - start));
			return count;
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Multiplies the recorded member counts of all row hierarchies, e.g. counts 50, 300 and 2000
	 * give 30000000. A hierarchy without a recorded count makes the unboxing throw
	 * NullPointerException, which reaches expandAll as an error response.
	 */
	protected int _countExpandAll(String[] rows) {
		log.info("Counting expanded rows ...");
		int count = 1;

		for (int i = 0; i < rows.length; i++) {
			count *= memberCounts.get(rows[i]);
		}

		return count;
	}

	/**
	 * Two kinds of keys: the plain query string holds the completion marker, null meaning done,
	 * and the query string plus a chunk index holds the per-hierarchy offsets that chunk should
	 * use.
	 */
	protected static Map<String, HashMap<String, Integer>> dataChunkFromTuple = Collections.synchronizedMap(new HashMap<String, HashMap<String, Integer>>());

	/**
	 * When the estimated row count exceeds 20000, each row hierarchy with more than 100 members
	 * gets a window of step members, and the windows advance like an odometer from chunk to chunk;
	 * smaller hierarchies are always loaded whole. The paging tokens are stripped in every case.
	 */
	private String modifyExpandAllQuery(String queryString, String[] rows, int chunkIndex) {
		String _queryString = queryString;

		int totalRows = _countExpandAll(rows);
		final int MAX_CHUNK = 20000;

		try {
			if (totalRows > MAX_CHUNK) {
				int _size = 1;
				String first = null;
				HashMap<String, Integer> from;

				// Chunk 0 starts every large hierarchy at offset 0; later chunks continue from the
				// offsets the previous call saved under queryString + chunkIndex.
				if (chunkIndex == 0) {
					from = new HashMap<String, Integer>();

					for (int i = 0; i < rows.length; i++) {
						if (memberCounts.get(rows[i]) > 100) {
							from.put(rows[i], 0);
						}
					}
				} else {
					from = dataChunkFromTuple.get(queryString + chunkIndex);
				}

				int i;
				// _size is the product of the small hierarchies' counts, and first is the
				// outermost large hierarchy in row order.
				for (i = 0; i < rows.length; i++) {
					if (memberCounts.get(rows[i]) <= 100) {
						_size *= memberCounts.get(rows[i]);
					} else {
						if (first == null) {
							first = rows[i];
						}
					}
				}

				// The window is the n-th root of MAX_CHUNK / _size, with n large hierarchies,
				// truncated; e.g. _size 20 and n 2 give about 31. When _size exceeds 20000 the
				// integer quotient is 0, the log is negative infinity and step falls to the
				// minimum of 10.
				int step = (int) Math.pow(Math.E, Math.log(MAX_CHUNK / _size) / from.size() );

				if (step < 10) {
					step = 10;
				}

				// With no large hierarchy there is nothing to page, so the query is marked
				// complete.
				if (from.size() == 0) {
					dataChunkFromTuple.put(queryString, null);
				} else {
					dataChunkFromTuple.put(queryString, from);
				}

				int _fromIdx = 0;
				boolean next = false;
				boolean isLast = true;

				// Walks from the innermost hierarchy outward: the innermost large one advances by
				// step; when a window would pass the end it resets to 0, except for first, and
				// carries into the next outer one. E.g. with step 31, inner count 120 at offset 93
				// and outer at 0, inner resets to 0 and outer moves to 31.
				if (chunkIndex > 0) {
					for (i = rows.length - 1; i >= 0; i--) {
						if (from.containsKey(rows[i])) {
							_fromIdx = from.get(rows[i]);
							if (next) {
								_fromIdx += step;
								from.put(rows[i], _fromIdx);
							}
							if (_fromIdx + step > memberCounts.get(rows[i])) {
								if (!rows[i].equals(first)) {
									from.put(rows[i], 0);
								}
								next = true;
							} else {
								if (isLast) {
									from.put(rows[i], _fromIdx + step);
								}
								next = false;
							}
							isLast = false;
						}
					}
				}

				// The same offsets map is stored for the next chunk, after this call has updated
				// it in place.
				dataChunkFromTuple.put(queryString + (chunkIndex + 1), from);

				// Each Filter( or filter( over [set_i_set] is rewritten to filter a subset of that
				// set at the hierarchy's offset with step members, e.g. offset 31 and step 31 give
				// subset([set_1_set], 31, 31).
				for (i = 0; i < rows.length; i++) {
					if (from.containsKey(rows[i])) {
						String setName = "[set_" + i + "_set]";
						_queryString = _queryString
								.replace("ilter(" + setName, "ilter(subset(" + setName + ", " + from.get(rows[i]) + ", " + step + ")");

						// Once the outermost window reaches past its hierarchy's end, the query is
						// marked complete so expandAll reports this chunk as the last.
						if (rows[i].equals(first)) {
							if (from.get(first) + step > memberCounts.get(first)) {
								dataChunkFromTuple.put(queryString, null);
							}
						}
					}
				}
			} else {
				dataChunkFromTuple.put(queryString, null);
			}

			// Expand-all does its own windowing through subset, so the Execute paging tokens are
			// simply removed.
			_queryString = _queryString.replace("_ROWS_TOKEN_START_", "");
			_queryString = _queryString.replace("_ROWS_TOKEN_END_", "");

		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		log.info("Expand all query: " + _queryString);

		return _queryString;
	}

	/**
	 * Same validation, cache and session steps as the other data endpoints; the query is built
	 * from the measure and member unique names.
	 */
	@POST
	@Path("/DrillThrough")
	@Consumes(MediaType.APPLICATION_JSON)
	public String drillThrough(DrillThroughArgs args) {
		log.info("Drill through...");
		DrillThroughResponse response = new DrillThroughResponse();

        if (!RequestValidator.isValidRequest(args)) {
			response.error = ErrorVO.createError(ERROR_REQUEST_SIGNATURE);
 			log.warning(response.error.message);
			return response.toString();
		}

		if (cacheManager.containsKey(args)) {
			return (String) cacheManager.get(args);
		}

		if (isSessionExpired(args.sessionId, sessionId)) {
			response.error = ErrorVO.createError(ERROR_SESSION_EXPIRED);
			log.log(Level.SEVERE, response.error.message);
			return response.toString();
		}

		try {
			long start = System.currentTimeMillis();
			String queryString = MDXGenerator.drillThrough(args.cubeUniqueName, args.measureUniqueName, args.members);

			log.info(queryString);

			response.data = getDrillThrough(args.catalog, queryString, args.credentials, args.roles);
			cacheManager.add(args, response.toString());
			log.info("Drill through - OK! " + response.data.cellData.length + " rows ["
					+ (System.currentTimeMillis() - start) + " ms]");
		} catch (Exception e) {
			response.error = ErrorVO.createError(e.getMessage());
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return response.toString();
	}

	/**
	 * Allowed only when the remote address equals the local address. Replacing sessionId makes
	 * older client session ids fail the expiry check, and the subclass, member and level caches
	 * are emptied; responses in cacheManager, memberCounts and the paging maps are left in place.
	 */
	@GET
	@Path("/ClearCache")
	@Produces(MediaType.TEXT_PLAIN)
	public String clearCache(@Context HttpServletRequest request) {
		if (request.getRemoteAddr().equals(request.getLocalAddr())) {
			log.info("Clear Cache...");
			sessionId = generateSessionId();
			clearMondrianCache();
			_membersCache.clear();
			_levelsCache.clear();
			return "OK";
		} else {
			return "ERROR. Operation is not allowed. Request was performed from the remote host.";
		}
	}

	/**
	 * Resolution is one second, so ids grow with wall-clock time.
	 */
	protected static long generateSessionId() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Subclass contract for the backend calls; exceptions thrown here become error responses in
	 * the calling endpoint.
	 */
	protected abstract DimensionVO[] getDimensions(DiscoverArgs args) throws Exception;

	protected abstract HierarchyVO[] getHierarchies(DiscoverArgs args) throws Exception;

	protected abstract LevelVO[] getLevels(DiscoverArgs args) throws Exception;

	protected abstract MeasureVO[] getMeasures(DiscoverArgs args) throws Exception;

	/**
	 * Receives the built MDX, the start offset and the member map to reuse, which is the live
	 * cached map when the hierarchy was already cached.
	 */
	protected abstract MemberVO[] getMembers(DiscoverMembersArgs args, String queryString, int fromIndex,
			Map<String, MemberVO> members, boolean isSearch);

	protected abstract int countMembers(String catalog, String queryString, String credentials, String roles);

	protected abstract int countDataSetRows(String catalog, String queryString, String credentials, String roles);

	/**
	 * members and levels are the live cached maps from getMembersFromCache and getLevelsFromCache,
	 * used by the subclass while building the data set.
	 */
	protected abstract DataSetVO getDataSet(String catalog, String queryString, String[] rows, String[] columns,
			String[] measures, Map<String, Map<String, MemberVO>> members, String credentials, String roles,
			Map<String, LevelVO> levels, boolean formatted);

	protected abstract DrillThroughVO getDrillThrough(String catalog, String queryString, String credentials, String roles)
			throws Exception;

    /**
     * Called by clearCache to drop whatever backend cache the subclass holds.
     */
    protected abstract void clearMondrianCache();

    /**
     * Per-instance map, not synchronized, from normalized catalog+credentials+roles to a built
     * connection string; each entry is built once and reused.
     */
    protected Map<String, String> connectionStrings = new HashMap<String, String>();

    /**
     * Normalizes the catalog to a .xml name, then builds on the static base string: Catalog is
     * catalogsPath plus the name, e.g. "/data/" and "Sales" give /data/Sales.xml, credentials are
     * set when a user name is present, and Role is set when roles are given. A rejected catalog
     * throws IllegalArgumentException and nothing is stored.
     */
    protected String getConnectionString(String catalog, String credentials, String roles) {
        catalog = parseCatalogName(catalog);
        String id = catalog + credentials + roles;

        if (!connectionStrings.containsKey(id)) {
            ConnectionStringBuilder builder = new ConnectionStringBuilder(connectionString);
            if (catalog != null && !catalog.isEmpty()) {
                // The path check applies only when catalogsPath is configured.
                if (!catalogsPath.isEmpty() && !isWithinCatalogsPath(catalog)) {
                    throw new IllegalArgumentException("Invalid catalog name: " + catalog);
                }
                builder.set("Catalog", catalogsPath + catalog);
            }
            if (!getUsername(credentials).isEmpty()) {
                builder.jdbcSetCredentials(getUsername(credentials), getPassword(credentials));
            }
            if (roles != null && !roles.isEmpty()) {
                builder.set("Role", roles);
            }

            connectionStrings.put(id, builder.getConnectionString());
        }

        return connectionStrings.get(id);
    }

    /**
     * Base64-decodes the credentials and takes the part before the first colon, e.g. decoded
     * "user:pa:ss" gives "user". A decoded value without a colon makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    protected String getUsername(String credentials) {
        if (credentials != null && !credentials.isEmpty()) {
            String decoded = new String(Base64.base64Decode(credentials.getBytes()));
            return decoded.substring(0, decoded.indexOf(':'));
        }
        return "";
    }

    /**
     * Everything after the first colon, so passwords may contain colons, e.g. "pa:ss" above.
     * Without a colon, indexOf gives -1 and the whole decoded string is returned.
     */
    protected String getPassword(String credentials) {
        if (credentials != null && !credentials.isEmpty()) {
            String decoded = new String(Base64.base64Decode(credentials.getBytes()));
            return decoded.substring(decoded.indexOf(':') + 1);
        }
        return "";
    }

    /**
     * Normalizes the name and rejects absolute paths and those whose first element is ".."; e.g.
     * "a/../../b.xml" normalizes to "../b.xml" and is rejected, while "sub/b.xml" passes.
     */
    private static boolean isWithinCatalogsPath(String catalog) {
        java.nio.file.Path relative = java.nio.file.Paths.get(catalog).normalize();
        return relative.getRoot() == null && !relative.startsWith("..");
    }

    /**
     * The suffix test ignores case, so "Sales.XML" is kept and "Sales" becomes "Sales.xml"; a null
     * name throws NullPointerException.
     */
    protected String parseCatalogName(String catalogName) {
        if (!catalogName.toLowerCase().endsWith(".xml")) {
            catalogName += ".xml";
        }
        return catalogName;
    }

	/**
	 * Only strictly older ids expire; an id equal to or newer than the current one passes, e.g.
	 * 100 vs 100 is valid and 99 vs 100 is expired.
	 */
	private boolean isSessionExpired(long requestSessionId, long currentSessionId) {
		return requestSessionId < currentSessionId;
	}
}
