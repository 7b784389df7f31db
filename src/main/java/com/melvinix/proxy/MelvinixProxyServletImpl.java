/*
 * Answers the proxy's metadata, member, data set, drill-through and cache requests against
 * Mondrian. Metadata methods open an olap4j connection, find the cube by unique name and convert
 * each visible dimension, hierarchy, level or measure. Query methods open a native Mondrian
 * connection, parse and execute an MDX string and read axes or cells from the result. Every method
 * builds its connection string with the inherited getConnectionString(catalog, credentials,
 * roles), opens one connection per call and closes it in finally, so requests share no connection.
 */
package com.melvinix.proxy;

import com.melvinix.proxy.vo.DataSetVO;
import com.melvinix.proxy.vo.DimensionVO;
import com.melvinix.proxy.vo.DrillThroughVO;
import com.melvinix.proxy.vo.HierarchyVO;
import com.melvinix.proxy.vo.LevelVO;
import com.melvinix.proxy.vo.MeasureVO;
import com.melvinix.proxy.vo.MemberVO;
import com.melvinix.proxy.vo.VOConverter;
import com.melvinix.proxy.vo.VOConverterImpl;
import com.melvinix.proxy.vo.args.DiscoverArgs;
import com.melvinix.proxy.vo.args.DiscoverMembersArgs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;

import mondrian.olap.Axis;
import mondrian.olap.CacheControl;
import mondrian.olap.Cell;
import mondrian.olap.Connection;
import mondrian.olap.DriverManager;
import mondrian.olap.DrillThrough;
import mondrian.olap.Position;
import mondrian.olap.Query;
import mondrian.olap.Result;
import mondrian.rolap.RolapCell;
import mondrian.rolap.RolapSchema;
import mondrian.rolap.SqlStatement;

import org.olap4j.OlapConnection;
import org.olap4j.OlapWrapper;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;

@Path("/")
public class MelvinixProxyServletImpl extends MelvinixProxyServlet {
	/**
	 * One converter serves every call on this resource instance, turning Mondrian and olap4j
	 * objects into VO classes.
	 */
	private VOConverter converter = new VOConverterImpl();

	@Override
	protected DimensionVO[] getDimensions(DiscoverArgs args) throws Exception {
		String catalog = args.catalog;
		String cubeUniqueName = args.cubeUniqueName;
		List<DimensionVO> output = new ArrayList<DimensionVO>();
		
		OlapConnection connection = createOlap4jConnection(catalog, args.credentials, args.roles);
		try {
			// The cube is looked up by name in olap4j's named list; a null result becomes an error
			// built from ERROR_CUBE_NOT_FOUND, and the finally still closes the connection.
			Cube cube = connection.getOlapSchema().getCubes().get(cubeUniqueName);

			if (cube != null) {
				List<Dimension> dimensions = cube.getDimensions();
				for (Dimension dimension : dimensions) {
					// Hidden dimensions are left out of the output.
					if (!dimension.isVisible()) continue;
					output.add(converter.getDimension(dimension));
				}
			} else throw new Exception(String.format(ERROR_CUBE_NOT_FOUND, cubeUniqueName));

			return output.toArray(new DimensionVO[output.size()]);
		} finally {
			connection.close();
		}
	}

	@Override
	protected HierarchyVO[] getHierarchies(DiscoverArgs args) throws Exception {
		String catalog = args.catalog;
		String cubeUniqueName = args.cubeUniqueName;
		List<HierarchyVO> output = new ArrayList<HierarchyVO>();

		OlapConnection connection = createOlap4jConnection(catalog, args.credentials, args.roles);
		try {
			Cube cube = connection.getOlapSchema().getCubes().get(cubeUniqueName);

			if (cube != null) {
				List<Dimension> dimensions = cube.getDimensions();
				for (Dimension dimension : dimensions) {
					if (!dimension.isVisible()) continue;

					List<Hierarchy> hierarchies = dimension.getHierarchies();
					for (Hierarchy hierarchy : hierarchies) {
						// A hierarchy is returned only when both it and its dimension are visible.
						if (!hierarchy.isVisible()) continue;
						output.add(converter.getHierarchy(hierarchy));
					}
				}
			} else throw new Exception(String.format(ERROR_CUBE_NOT_FOUND, cubeUniqueName));
		
			return output.toArray(new HierarchyVO[output.size()]);
		} finally {
			connection.close();
		}
	}

	@Override
	protected LevelVO[] getLevels(DiscoverArgs args) throws Exception {
		String catalog = args.catalog;
		String cubeUniqueName = args.cubeUniqueName;
		List<LevelVO> output = new ArrayList<LevelVO>();
		
		OlapConnection connection = createOlap4jConnection(catalog, args.credentials, args.roles);
		try {
			Cube cube = connection.getOlapSchema().getCubes().get(cubeUniqueName);

			if (cube != null) {
				List<Dimension> dimensions = cube.getDimensions();
				for (Dimension dimension : dimensions) {
					if (!dimension.isVisible()) continue;

					List<Hierarchy> hierarchies = dimension.getHierarchies();
					for (Hierarchy hierarchy : hierarchies) {
						if (!hierarchy.isVisible()) continue;

						List<Level> levels = hierarchy.getLevels();
						for (Level level : levels) {
							// A level passes only when the level, its hierarchy and its dimension
							// are all visible.
							if (!level.isVisible()) continue;
							output.add(converter.getLevel(level));
						}
					}
				}
			} else throw new Exception(String.format(ERROR_CUBE_NOT_FOUND, cubeUniqueName));
		
			return output.toArray(new LevelVO[output.size()]);
		} finally {
			connection.close();
		}
	}

	@Override
	protected MeasureVO[] getMeasures(DiscoverArgs args) throws Exception {
		String catalog = args.catalog;
		String cubeUniqueName = args.cubeUniqueName;
		List<MeasureVO> output = new ArrayList<MeasureVO>();
		
		OlapConnection connection = createOlap4jConnection(catalog, args.credentials, args.roles);
		try {
			Cube cube = connection.getOlapSchema().getCubes().get(cubeUniqueName);

			if (cube != null) {	
				List<Measure> measures = cube.getMeasures();
				for (Measure measure : measures) {
					// Measures are read straight from the cube, skipping hidden ones, without
					// walking dimensions.
					if (!measure.isVisible()) continue;
					output.add(converter.getMeasure(measure));
				}
			} else throw new Exception(String.format(ERROR_CUBE_NOT_FOUND, cubeUniqueName));
		
			return output.toArray(new MeasureVO[output.size()]);
		} finally {
			connection.close();
		}
	}

	@Override
	protected MemberVO[] getMembers(DiscoverMembersArgs args, String queryString, int fromIndex, Map<String, MemberVO> allMembers, boolean isSearch) {
		// Reads member tuples from the rows axis and assigns ordinals: members already in
		// allMembers keep their stored ordinal, and new ones take consecutive values starting at
		// fromIndex.
		String allMemberName = args.allMemberName;
		Boolean hasAllMember = args.hasAllMember;
		
		Connection connection = createConnection(args.catalog, args.credentials, args.roles);
		try {
			Query query = connection.parseQuery(queryString);
			Result result = connection.execute(query);

			List<MemberVO> members = new ArrayList<MemberVO>();

			// Only a two-axis result is read; any other shape yields an empty array.
			if (result.getAxes().length == 2) {
				// add 'All' member
				if (!isSearch && !hasAllMember && allMembers.size() == 0) {
					// When the hierarchy has no All member and this is the first, non-search page,
					// a synthetic root named allMemberName is put first at ordinal 0 and level 0.
					MemberVO member = new MemberVO();
					member.uniqueName = allMemberName;
					member.ordinal = 0;
					member.levelOrdinal = 0;
					members.add(member);
				}

				Axis axis = result.getAxes()[1];
				List<Position> positions = axis.getPositions();
				for (Position position : positions) {
					// Every member of a tuple is added, so a position holding several members
					// yields several entries.
					for (int j = 0; j < position.size(); j++) {
						MemberVO member = converter.getMember(position.get(j));
						if (allMembers.containsKey(member.uniqueName)) {
							member.ordinal = allMembers.get(member.uniqueName).ordinal;
						} else {
							// fromIndex advances only for members not seen before, so reused
							// members consume no new ordinal.
							member.ordinal = fromIndex;
							fromIndex++;
						}
						// With no All member and an empty allMembers, every member moves one level
						// down and one ordinal up, e.g. with fromIndex 0 the root keeps 0 and
						// fetched members get 1, 2, 3. Members that were on level 0 now name the
						// root as parent.
						if (!hasAllMember && allMembers.size() == 0) {
							if (member.levelOrdinal == 0) {
								member.parentUniqueName = allMemberName;
							}
							member.levelOrdinal++;
							member.ordinal++;
						}
						members.add(member);
					}
				}
			}
			return members.toArray(new MemberVO[members.size()]);
		} finally {
			connection.close();
		}
	}

	@Override
	protected int countMembers(String catalog, String queryString, String credentials, String roles) {
		Connection connection = createConnection(catalog, credentials, roles);
		try {
			Query query = connection.parseQuery(queryString);
			Result result = connection.execute(query);
			// The query must give a one-axis result whose first cell holds an Integer count; any
			// other value type fails the cast.
			Cell cell = result.getCell(new int[] { 0 });
			return (Integer) cell.getValue();
		} finally {
			connection.close();
		}
	}

	@Override
	protected DataSetVO getDataSet(String catalog, String queryString, String[] rows, String[] columns, String[] measures, Map<String, Map<String, MemberVO>> members, String credentials, String roles, Map<String, LevelVO> levels, boolean formatted) {
		Connection connection = createConnection(catalog, credentials, roles);
		try {
			Query query = connection.parseQuery(queryString);
			Result result = connection.execute(query);
			// The converter reads the whole result while the connection is still open; the
			// connection closes only after the data set is built.
			return converter.getDataSet(result, rows, columns, measures, members, levels, formatted);
		} finally {
			connection.close();
		}
	}

	@Override
	protected int countDataSetRows(String catalog, String queryString, String credentials, String roles) {
		Connection connection = createConnection(catalog, credentials, roles);
		try {
			Query query = connection.parseQuery(queryString);
			Result result = connection.execute(query);
			// Counts positions on the rows axis at index 1, so the query needs at least two axes.
			Axis axis = result.getAxes()[1];
			return axis.getPositions().size();
		} finally {
			connection.close();
		}
	}

	@Override
	protected DrillThroughVO getDrillThrough(String catalog, String queryString, String credentials, String roles) throws Exception {
		// Mondrian's olap4j drill-through wraps its rows in a proxy that Java 9 and later refuse to
		// create, so the cell's own SQL statement is read instead.
		Connection connection = createConnection(catalog, credentials, roles);
		try {
			DrillThrough drillThrough = (DrillThrough) connection.parseStatement(queryString);
			Result result = connection.execute(drillThrough.getQuery());
			// A zero-filled coordinate array with one entry per axis addresses the first cell of
			// the drill-through query.
			RolapCell cell = (RolapCell) result.getCell(new int[result.getAxes().length]);
			// The maximum row count, first row ordinal and return list of the DRILLTHROUGH
			// statement are passed on to the cell's SQL.
			SqlStatement statement = cell.drillThroughInternal(drillThrough.getMaxRowCount(),
					drillThrough.getFirstRowOrdinal(), drillThrough.getReturnList(), true, null);
			try {
				// The result set is converted in full before the statement closes, and the
				// statement closes before the connection in the outer finally.
				return converter.getDrillThrough(statement.getResultSet());
			} finally {
				statement.close();
			}
		} finally {
			connection.close();
		}
	}

	@Override
	protected void clearMondrianCache() {
		// Walks every schema Mondrian has loaded, flushing the schema cache first and then each
		// cube's measures region, which drops that cube's cached cell values.
		Iterator<RolapSchema> schemaIterator = RolapSchema.getRolapSchemas().iterator();
		while (schemaIterator.hasNext()) {
			RolapSchema schema = schemaIterator.next();
			CacheControl cacheControl = schema.getInternalConnection().getCacheControl(null);
			cacheControl.flushSchemaCache();
			for (mondrian.olap.Cube cube : schema.getCubes()) {
				cacheControl.flush(cacheControl.createMeasuresRegion(cube));
			}
		}
	}

	/**
	 * Opens a native Mondrian connection that the caller owns and must close.
	 */
	protected Connection createConnection(String catalog, String credentials, String roles) {
		return DriverManager.getConnection(getConnectionString(catalog, credentials, roles), null);
	}
	
	protected OlapConnection createOlap4jConnection(String catalog, String credentials, String roles) throws ClassNotFoundException, SQLException {
		// Loading the class registers Mondrian's olap4j driver with java.sql.DriverManager, so the
		// jdbc:mondrian: URL below resolves; the JDBC connection is then unwrapped to its olap4j
		// interface.
		Class.forName("mondrian.olap4j.MondrianOlap4jDriver");
		java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:mondrian:" + getConnectionString(catalog, credentials, roles));
		return ((OlapWrapper) connection).unwrap(OlapConnection.class);
	}
}
