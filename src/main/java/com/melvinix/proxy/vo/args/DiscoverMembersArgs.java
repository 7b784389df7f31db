/*
 * Fields of a DiscoverMembers request: the hierarchy or member to start from, an optional search
 * phrase, level settings and the chunk wanted.
 */
package com.melvinix.proxy.vo.args;

public class DiscoverMembersArgs extends DiscoverArgs {
    public String hierarchyUniqueName;
    public String memberUniqueName;
    public String properties;
    public String searchPhrase;
    public String ascendants;
    public String siblings;
    public String activeLevel;
    public boolean hasAllMember;
    public String allMemberName;
    public int chunkIndex;
    public boolean loadAll;
}
