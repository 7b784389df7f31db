/*
 * Data holder for a hierarchy: its names, its dimension's type ordinal and unique name, and its
 * default and all-member names.
 */
package com.melvinix.proxy.vo;

public class HierarchyVO {
    public String caption;
    public String uniqueName;
    public int type;
    public String dimensionUniqueName;
    public String defaultMemberName;
    public String allMemberName;
   	public String displayFolder;
}
