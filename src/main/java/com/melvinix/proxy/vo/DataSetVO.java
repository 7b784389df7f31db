/*
 * Carries one query result as bracketed text lists of column tuples, row tuples and cell values,
 * with their counts.
 */
package com.melvinix.proxy.vo;

public class DataSetVO {
    public String columnsList;
    public String rowsList;
    public String cellData;
    public String cellDataFmt;
    public int columnsCount;
    public int rowsCount;
    public Boolean isComplete;
}
