/*
 * Holds one chunk of members with their counts, written as a nested object.
 */
package com.melvinix.proxy.vo.responses;

public class DiscoverMembersResponse extends Response {
    public MembersResponseVO data;
}
