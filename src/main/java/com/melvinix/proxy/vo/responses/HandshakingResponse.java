/*
 * Holds the accelerator's version string, sent back next to any error.
 */
package com.melvinix.proxy.vo.responses;

public class HandshakingResponse extends Response {
    public String version;
}
