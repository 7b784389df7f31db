package com.melvinix.proxy.vo.args;

/**
 * members holds the unique names of the members that, with the measure, name the cell.
 */
public class DrillThroughArgs extends DiscoverArgs {
    public String measureUniqueName;
    public String[] members;
}
