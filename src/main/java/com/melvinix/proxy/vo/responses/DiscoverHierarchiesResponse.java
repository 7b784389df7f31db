/*
 * Holds the hierarchy list, written as a JSON array under the key data.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.HierarchyVO;

public class DiscoverHierarchiesResponse extends Response {
    public HierarchyVO[] data;
}
