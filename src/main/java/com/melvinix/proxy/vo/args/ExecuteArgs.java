/*
 * Fields of an Execute request: the MDX with its row tokens, axis and measure names, and the chunk
 * wanted.
 */
package com.melvinix.proxy.vo.args;

public class ExecuteArgs extends DiscoverArgs {
    public String queryString;
    public String[] columns;
    public String[] rows;
    public String[] measures;
    public boolean formatted;
    public String requestId;
    public int chunkIndex;
    public boolean expandAll;
}
