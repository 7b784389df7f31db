/*
 * Plain data holder for a dimension's caption, unique name and type ordinal.
 */
package com.melvinix.proxy.vo;

public class DimensionVO {
    public String caption;
    public String uniqueName;
    public int type;
}
