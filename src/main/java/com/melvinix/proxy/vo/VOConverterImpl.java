/*
 * Converts olap4j metadata objects and Mondrian members and query results into the VO classes,
 * casting each Object argument to the type it expects. The metadata and member getters return null
 * for a null input, while getDataSet always returns a DataSetVO. getDataSet serialises a Result:
 * axis 0 gives the column tuples through getColumnsList, axis 1 gives the row tuples through
 * getRowsList, and setCellData fills the cell grid. Each non-measure tuple entry comes from
 * getMemberTuple, so callers must pass the member map keyed by hierarchy and then member unique
 * name, and the level map keyed by level unique name.
 */
package com.melvinix.proxy.vo;

import com.melvinix.proxy.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mondrian.olap.Axis;
import mondrian.olap.Cell;
import mondrian.olap.Position;
import mondrian.olap.Result;

import org.apache.commons.lang.StringUtils;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Property;

public class VOConverterImpl extends VOConverter {
    @Override
    public DimensionVO getDimension(Object item) throws Exception {
        // A non-null item of any other type throws ClassCastException here; each getter in this
        // class casts in the same way.
        Dimension input = (Dimension) item;
        DimensionVO output = null;
        
        if (input != null) {
            output = new DimensionVO();
            output.caption = decodeUTF8(input.getCaption());
            output.uniqueName = input.getUniqueName();
            // The stored type is the position of the enum constant, not its name.
            output.type = input.getDimensionType().ordinal();
        }
        return output;
    }

    @Override
    public HierarchyVO getHierarchy(Object item) throws Exception {
        Hierarchy input = (Hierarchy) item;
        HierarchyVO output = null;
        
        if (input != null) {
            output = new HierarchyVO();
            output.caption = decodeUTF8(input.getCaption());
            output.uniqueName = input.getUniqueName();
            // The type is taken from the hierarchy's dimension, so it matches DimensionVO.type for
            // that dimension.
            output.type = input.getDimension().getDimensionType().ordinal();
            output.dimensionUniqueName = input.getDimension().getUniqueName();
            // The first root member is taken as the all member only when the hierarchy has an All
            // level and at least one root; otherwise allMemberName stays null.
            if (input.hasAll() && input.getRootMembers().size() > 0)
                output.allMemberName = input.getRootMembers().get(0).getUniqueName();
            if (input.getDefaultMember() != null)
                output.defaultMemberName = input.getDefaultMember().getUniqueName();
        }
        return output;
    }

    @Override
    public LevelVO getLevel(Object item) throws Exception {
        Level input = (Level) item;
        LevelVO output = null;
        
        if (input != null) {
            output = new LevelVO();
            output.caption = decodeUTF8(input.getCaption());
            output.uniqueName = input.getUniqueName();
            output.type = input.getLevelType().ordinal();
            output.dimensionUniqueName = input.getDimension().getUniqueName();
            output.hierarchyUniqueName = input.getHierarchy().getUniqueName();
            // levelNumber is the level's depth, which _getMemberTuple compares with
            // MemberVO.levelOrdinal.
            output.levelNumber = input.getDepth();

            NamedList<Property> properties = input.getProperties();
            output.properties = new String[properties.size()][2];
            List<String[]> propertyList = new ArrayList<String[]>();
            
            // store properties to propertyList, skip inner properties
                for (int i = 0; i < properties.size(); i++) {
                String [] property = new String[2];
                String name = properties.get(i).getName().intern();
    
                // Only properties outside this list of built-in and internal names reach the VO. The
                // name is interned above, so that != compares it with these literals by value.
                if (name != "CATALOG_NAME" &&
                    name != "SCHEMA_NAME" &&
                    name != "CUBE_NAME" &&
                    name != "DIMENSION_UNIQUE_NAME" &&
                    name != "HIERARCHY_UNIQUE_NAME" &&
                    name != "LEVEL_UNIQUE_NAME" &&
                    name != "LEVEL_NUMBER" &&
                    name != "MEMBER_ORDINAL" &&
                    name != "MEMBER_NAME" &&
                    name != "MEMBER_UNIQUE_NAME" &&
                    name != "MEMBER_TYPE" &&
                    name != "MEMBER_GUID" &&
                    name != "MEMBER_CAPTION" &&
                    name != "CHILDREN_CARDINALITY" &&
                    name != "PARENT_LEVEL" &&
                    name != "PARENT_UNIQUE_NAME" &&
                    name != "PARENT_COUNT" &&
                    name != "DESCRIPTION" &&
                    name != "$visible" &&
                    name != "MEMBER_KEY" &&
                    name != "IS_PLACEHOLDERMEMBER" &&
                    name != "IS_DATAMEMBER" &&
                    name != "DEPTH" &&
                    name != "DISPLAY_INFO" &&
                    name != "VALUE" &&
                    name != "$scenario" &&
                    name != "CELL_FORMATTER" &&
                    name != "CELL_FORMATTER_SCRIPT" &&
                    name != "CELL_FORMATTER_SCRIPT_LANGUAGE" &&
                    name != "DISPLAY_FOLDER" &&
                    name != "FORMAT_EXP" &&
                    name != "KEY" &&
                    name != "$name"
                ) {
                    // Each kept entry pairs the property name with its caption, not with a value.
                    property[0] = name;
                    property[1] = properties.get(i).getCaption();
                    propertyList.add(property);
                }
            }
    
            // copy filtered properties to VO object
            output.properties = propertyList.toArray(new String[propertyList.size()][]);
        }
        return output;
    }

    @Override
    public MeasureVO getMeasure(Object item) throws Exception {
        Measure input = (Measure) item;
        MeasureVO output = null;
        
        if (input != null) {
            output = new MeasureVO();
            output.caption = decodeUTF8(input.getCaption());
            output.uniqueName = input.getUniqueName();
            // Unlike the int ordinals used for dimension and level types, a measure's type is kept
            // as the datatype's text.
            output.type = input.getDatatype().toString();
        }
        return output;
    }

    @Override
    public MemberVO getMember(Object item) {
        // Unlike the other getters, this one casts to Mondrian's own Member type rather than to an
        // olap4j type.
        mondrian.olap.Member input = (mondrian.olap.Member) item;
        MemberVO output = null;
        
        if (input != null) {
            output = new MemberVO();
            output.caption = input.getCaption();
            output.uniqueName = input.getUniqueName();
            output.levelUniqueName = input.getLevel().getUniqueName();
            // This prefers the parent member object's unique name and falls back to the parent
            // unique name the member itself stores when no parent object is returned.
            output.parentUniqueName = input.getParentMember() != null ? input.getParentMember().getUniqueName() : input.getParentUniqueName();
            // levelOrdinal holds the member's depth, and getMemberTuple later adjusts it against
            // the level's number.
            output.levelOrdinal = input.getDepth();
            
            mondrian.olap.Property [] properties = input.getProperties();
            // When the member has no properties, the branch below is skipped and this empty array
            // is what the VO keeps.
            output.properties = new String[properties.length][2];
            
            if (properties.length > 0) {
                List<String[]> propertyList = new ArrayList<String[]>();

                // iterate each Mondrian Member property and store in String[]
                for (int i = 0; i < properties.length; i++) {
                    String [] property = new String[2];
                    property[0] = properties[i].name;

                    try {
                        // If the lookup fails or returns null, which makes toString throw, the
                        // value becomes an empty string instead of aborting the conversion.
                        property[1] = input.getPropertyValue(property[0]).toString();
                    } catch (Exception e) {
                        // property without a value
                        property[1] = "";
                    }
                    propertyList.add(property);
                }

                // copy properties to VO object
                output.properties = propertyList.toArray(new String[propertyList.size()][]);
            }
        }
        return output;
    }

    @Override
    public DataSetVO getDataSet(Object item, String[] rows, String[] columns, String[] measures, Map<String, Map<String, MemberVO>> allMembers,
        Map<String, LevelVO> levels, boolean formatted) {
        // Axis 0, if present, supplies the columns and axis 1, if present, the rows. With a single
        // axis, rowsList stays null and rowsCount stays 0; with none, columnsList stays null too.
        Result input = (Result) item;
        // When input is null, the caller still gets a DataSetVO, with null lists, zero counts and
        // null cell data.
        DataSetVO output = new DataSetVO();

        if (input != null) {
            if (input.getAxes().length > 0) {
                String[] columnTuples = getColumnsList(input.getAxes()[0], columns, measures, allMembers, levels);
                output.columnsList = "[" + ArrayUtils.join(",", columnTuples) + "]";
                // columnsCount is the number of positions on axis 0, with one tuple string per
                // position.
                output.columnsCount = columnTuples.length;
            }
            
            if (input.getAxes().length > 1) {
                String[] rowTuples = getRowsList(input.getAxes()[1], rows, allMembers, levels);
                output.rowsList = "[" + ArrayUtils.join(",", rowTuples) + "]";
                output.rowsCount = rowTuples.length;
            }

            // This runs for any number of axes, so cell data is filled even when no tuple lists
            // were built.
            setCellData(input, output, formatted);
        }
        
        return output;
    }

    private void setCellData(Result mondrianResult, DataSetVO output, boolean hasFormatted) {
        String[] cells = null;
        String[] cellsFmt = null;
        String[] rowCells = null;
        String[] rowCellsFmt = null;
        // address is reused for every cell in the two-axis case: index 0 holds the column position
        // and index 1 the row position.
        int[] address = new int[2];
        
        if (mondrianResult.getAxes().length == 0) {// no axes: a single cell
            cells = new String[1];
            // With no axes, the single cell is addressed by an empty coordinate array.
            Cell cell = mondrianResult.getCell(new int[0]);
            // A null value is written as bare null, and any other value is written through
            // toString without quotes.
            cells[0] = "[" + (cell.getValue() == null ? "null" : cell.getValue().toString()) + "]";
            
            if (hasFormatted) {
                cellsFmt = new String[1];
                // Whether the formatted slot is null depends on the raw value, not on the
                // formatted value, which is quoted only when the raw value is present.
                cellsFmt[0] = "[" + (cell.getValue() == null ? "null" : "\"" + cell.getFormattedValue() + "\"") + "]";
            }
            
        } else if (mondrianResult.getAxes().length == 1) {// data is on a single axis
            // With a single axis, the data becomes one row that holds every column.
            Axis columnAxis = mondrianResult.getAxes()[0];
            cells = new String[1];
            
            rowCells = new String[columnAxis.getPositions().size()];
            
            if (hasFormatted) {
                cellsFmt = new String[1];
                rowCellsFmt = new String[columnAxis.getPositions().size()];
            }
            
            // iterate all columns
            for (int i = 0; i < columnAxis.getPositions().size(); i++) {
                // get cell by address
                Cell cell = mondrianResult.getCell(new int[] { i });
                rowCells[i] = cell.getValue() == null ? "null" : cell.getValue().toString();
                
                if (hasFormatted)
                    rowCellsFmt[i] = cell.getValue() == null ? "null" : "\"" + cell.getFormattedValue() + "\"";
            }
            
            cells[0] = "[" + StringUtils.join(rowCells, ',') + "]";
            
            if (hasFormatted)
                cellsFmt[0] = "[" + StringUtils.join(rowCellsFmt, ',') + "]";
            
        } else if (mondrianResult.getAxes().length == 2) {// data is on rows and columns axes
            Axis columnAxis = mondrianResult.getAxes()[0];
            Axis rowAxis = mondrianResult.getAxes()[1];
            // There is one string per row position; the outer loop walks rows and the inner loop
            // walks columns, so the grid is row-major.
            cells = new String[rowAxis.getPositions().size()];
            
            if (hasFormatted)
                cellsFmt = new String[rowAxis.getPositions().size()];
            
            // iterate all rows
            for (int i = 0; i < rowAxis.getPositions().size(); i++) {
                rowCells = new String[columnAxis.getPositions().size()];
                
                if (hasFormatted)
                    rowCellsFmt = new String[columnAxis.getPositions().size()];
                // The row index is set once per row, and only the column index changes inside the
                // inner loop.
                address[1] = i;
                
                // iterate all columns
                for (int j = 0; j < columnAxis.getPositions().size(); j++) {
                    address[0] = j;
                    // get cell by address
                    Cell cell = mondrianResult.getCell(address);
                    rowCells[j] = cell.getValue() == null ? "null" : cell.getValue().toString();
                    
                    if (hasFormatted)
                        rowCellsFmt[j] = cell.getValue() == null ? "null" : "\"" + cell.getFormattedValue() + "\"";
                }
                
                cells[i] = "[" + StringUtils.join(rowCells, ',') + "]";
                
                if (hasFormatted)
                    cellsFmt[i] = "[" + StringUtils.join(rowCellsFmt, ',') + "]";
            }
            
        } else {// more than two axes: placeholder value
            // With more than two axes, no cell is read and each output gets the fixed "[0]"
            // instead.
            cells = new String[1];
            cells[0] = "[0]";
            
            if (hasFormatted) {
                cellsFmt = new String[1];
                cellsFmt[0] = "[0]";
            }
        }

        output.cellData = "[" + ArrayUtils.join(",", cells) + "]";
        // cellDataFmt is null whenever formatted output was not requested.
        output.cellDataFmt = hasFormatted ? "[" + ArrayUtils.join(",", cellsFmt) + "]" : null;
    }

    /**
     * Builds one tuple string per position on the column axis, placing measure entries and
     * hierarchy entries in the orders that the caller's arrays define.
     */
    private String[] getColumnsList(Axis axis, String[] columns, String[] measures,
        Map<String, Map<String, MemberVO>> allMembers, Map<String, LevelVO> levels) {
        List<String> members = new ArrayList<String>();
        List<Position> positions = axis.getPositions();
        
        // iterate all positions
        for (Position position : positions) {
            List<String> tuple = new ArrayList<String>();
            
            // iterate all members of a single tuple
            for (int i = 0; i < position.size(); i++) {
                mondrian.olap.Member member = position.get(i);
                
                // hierarchy unique name of the member
                String name = member.getHierarchy().getUniqueName();

                // mondrian handles measures as members of the special Measures dimension
                if (name.equals("[Measures]")) {
                    // A measure is encoded only by its index in measures, which is -1 when it is
                    // not listed there.
                    int hIdx = Arrays.asList(measures).indexOf(member.getUniqueName());
                    // Measure entries are appended at the current end of the tuple, and later
                    // hierarchy inserts can shift them right.
                    tuple.add(tuple.size(), "[" + hIdx + "]");
                } else {
                    int hIdx = Arrays.asList(columns).indexOf(name);
                	// hIdx must lie between 0 and the tuple's current size, so every non-measure
                	// hierarchy on the axis has to appear in columns. For example, with the
                	// position (Measures.[Sales], [Product]) and columns ["[Product]"], "[0]" is
                	// added first and the Product entry is then inserted before it.
                	tuple.add(hIdx, getMemberTuple(allMembers.get(name), member.getUniqueName(), member.getCaption(), levels)); // insert at the hierarchy's position in columns
                }
            }
            
            // Each position becomes one bracketed group of its member entries.
            members.add("[" + ArrayUtils.join(",", tuple) + "]");
        }

        return members.toArray(new String[members.size()]);
    }

    /**
     * Builds one tuple string per position on the row axis, ordering each member entry by its
     * hierarchy's index in rows.
     */
    private String[] getRowsList(Axis axis, String[] rows, Map<String, Map<String, MemberVO>> allMembers, Map<String, LevelVO> levels) {
        List<String> members = new ArrayList<String>();
        List<Position> positions = axis.getPositions();
        
        // iterate all positions
        for (Position position : positions) {
            List<String> tuple = new ArrayList<String>();

            // iterate all members of a single tuple
            for (int i = 0; i < position.size(); i++) {
                // Position members are read in axis order, but the entries are placed by hierarchy
                // index rather than by this order.
                mondrian.olap.Member member = position.get(i);
                
                // hierarchy unique name of the member
                String name = member.getHierarchy().getUniqueName();

                // insert at the hierarchy's position in rows
                int hIdx = Arrays.asList(rows).indexOf(name);
                // A hierarchy missing from rows gives an index of -1, which List.add rejects, so
                // rows must list every hierarchy on the axis.
                tuple.add(hIdx, getMemberTuple(allMembers.get(name), member.getUniqueName(), member.getCaption(), levels));
            }

            // Each position becomes one bracketed group of its member entries.
            members.add("[" + ArrayUtils.join(",", tuple) + "]");
        }

        return members.toArray(new String[members.size()]);
    }
}
