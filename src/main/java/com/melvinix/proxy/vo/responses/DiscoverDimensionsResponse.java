/*
 * Holds the dimension list plus a session id, both written by Response.toString.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.DimensionVO;

public class DiscoverDimensionsResponse extends Response {
    public DimensionVO[] data;
    public long sessionId;
}
