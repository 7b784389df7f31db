/*
 * Versions the component sends; it carries none of DiscoverArgs' fields.
 */
package com.melvinix.proxy.vo.args;

public class HandshakingArgs {
    public String componentVersion;
    public String componentVersionLabel;
    public String acceleratorMinVersion;
}
