/*
 * Data holder for a level: names, owning dimension and hierarchy, depth, and name-caption property
 * pairs.
 */
package com.melvinix.proxy.vo;

public class LevelVO {
    public String caption;
    public String uniqueName;
    public int type;
    public String dimensionUniqueName;
    public String hierarchyUniqueName;
    public int levelNumber;
    public String [][] properties;
}
