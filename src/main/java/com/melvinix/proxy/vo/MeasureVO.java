/*
 * Data holder for a measure's caption, unique name, data type and grouping.
 */
package com.melvinix.proxy.vo;

public class MeasureVO {
    public String caption;
    public String uniqueName;
    public String type;
    public String displayFolder;
    public String groupName;
}
