package com.melvinix.proxy.vo.args;

/**
 * The arguments that every Discover*, Execute and DrillThrough request carries. signature is
 * checked by RequestValidator.
 */
public class DiscoverArgs {
    public String catalog;
    public String cubeUniqueName;
    public String credentials;
    public String roles;
    public long sessionId;
    public String method;
    public String signature;
}
