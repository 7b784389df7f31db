/*
 * Data holder for a member: names, parent and level, depth, ordinal, and name-value property
 * pairs.
 */
package com.melvinix.proxy.vo;

public class MemberVO {
    public String caption;
    public String uniqueName;
    public String parentUniqueName;
    public String levelUniqueName;
    public int levelOrdinal;
    public int ordinal;
    public String [][] properties;
}
