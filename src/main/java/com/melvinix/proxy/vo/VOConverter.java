/*
 * Declares the conversions from OLAP metadata and query results into the VO classes and leaves
 * most of them to subclasses. It also supplies shared helpers: getDrillThrough copies a JDBC
 * result set into a string table, getMemberTuple and _getMemberTuple encode a member as a
 * "[depth,ordinal]" text pair using prepared member and level maps, and decodeUTF8 re-reads a
 * string's bytes as UTF-8.
 */
package com.melvinix.proxy.vo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class VOConverter {
    public abstract DimensionVO getDimension(Object input) throws Exception;
    public abstract HierarchyVO getHierarchy(Object input) throws Exception;
    public abstract LevelVO getLevel(Object input) throws Exception;
    public abstract MeasureVO getMeasure(Object input) throws Exception;
    public abstract MemberVO getMember(Object input);
    /**
     * allMembers is keyed by hierarchy unique name and then by member unique name, and levels is
     * keyed by level unique name, which is how getMemberTuple reads them.
     */
    public abstract DataSetVO getDataSet(Object item, String[] rows, String[] columns, String[] measures, Map<String, Map<String, MemberVO>> allMembers,
        Map<String, LevelVO> levels, boolean formatted);
    
    public DrillThroughVO getDrillThrough(ResultSet input) throws Exception {
        DrillThroughVO output = new DrillThroughVO();
        List<String []> cellData = new ArrayList<String []>();
        ResultSetMetaData metaData = input.getMetaData();
        List<String> keys = new ArrayList<String>();
        int columnCount = metaData.getColumnCount();
        
        // collect column names (JDBC columns are 1-based)
        for (int i = 1; i <= columnCount; i++) {
            keys.add(metaData.getColumnLabel(i));
        }
        // Row 0 of cellData is always the header of column labels, even when the result set has no
        // rows.
        cellData.add(keys.toArray(new String[keys.size()]));

        // limit row count in drill-through result
        while (input.next() && cellData.size() < 1002) {
            String[] row = new String[columnCount];

            // Every value is read with getString, so SQL NULL becomes a null entry in the row.
            for (int i = 1; i <= columnCount; i++)
                row[i - 1] = input.getString(i);
            cellData.add(row);
        }

        output.cellData = cellData.toArray(new String[cellData.size()][]);
        return output;
    }
    
    protected String getMemberTuple(Map<String, MemberVO> members, String name, String caption,
        Map<String, LevelVO> levels) {
        // A missing map for the hierarchy gives a null entry, which is distinct from the "[0,0]"
        // and "[-1,-1]" markers.
        if (members == null) {
            return null;
        }

        MemberVO member = null;
        if (members.containsKey(name)) {
            member = members.get(name);
            return _getMemberTuple(member, levels);
            
        } else if (caption.indexOf("(Total") > -1) {
            // total member: use its parent
            //name = "[Product].[All Products].Drink.[(Total Drink)]" -> "[Product].[All Products].Drink"
            name = name.substring(0, name.lastIndexOf(".[("));
            // A name that has no ".[(" segment cannot reach this branch without failing in
            // substring; if the parent name is not in the map, _getMemberTuple returns "[0,0]".
            member = members.get(name);
            return _getMemberTuple(member, levels);
        } else {
            // member not found
            return "[-1,-1]";
         }
    }
    
    private String _getMemberTuple(MemberVO member, Map<String, LevelVO> levels) {
        if (member == null)
            return "[0,0]";
        
        int memberDepth = member.levelOrdinal;
        // when the member's depth differs from its level's number, place it one below that level
        if (levels.containsKey(member.levelUniqueName)) {
            if (member.levelOrdinal != levels.get(member.levelUniqueName).levelNumber) {
                // For example, a member at depth 4 on a level numbered 2 becomes depth 3, while a
                // member at depth 2 on that level keeps 2.
                memberDepth = levels.get(member.levelUniqueName).levelNumber + 1;
            }
        }
        return "[" + memberDepth + "," + member.ordinal + "]";
    }
    
    protected String decodeUTF8(String input) {
        String output = input;
        try {
            // getBytes encodes with the platform default charset and the bytes are then decoded as
            // UTF-8; any exception, including one from a null input, returns the input unchanged.
            output = new String(output.getBytes(), "UTF8");
        } catch (Exception e) {
        }
        return output;
    }
}
