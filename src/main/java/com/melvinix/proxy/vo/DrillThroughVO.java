/*
 * Holds a drill-through table: a header row of column labels, then data rows.
 */
package com.melvinix.proxy.vo;

public class DrillThroughVO {
    public String[][] cellData;
}
