package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.MemberVO;

/**
 * all counts every member of the hierarchy, count the members of the requested set; both are
 * filled for chunk 0 only.
 */
public class MembersResponseVO {
    public int all;
    public int count;
    public MemberVO[] members;
}
