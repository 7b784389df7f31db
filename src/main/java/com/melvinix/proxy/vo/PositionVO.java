/*
 * Pairs a member's unique name with its hierarchy's unique name.
 */
package com.melvinix.proxy.vo;

public class PositionVO {
    public String memberUniqueName;
    public String hierarchyUniqueName;
}
