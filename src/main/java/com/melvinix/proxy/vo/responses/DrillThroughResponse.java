/*
 * Holds the drill-through result, written by Response.toString under the key data.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.DrillThroughVO;

public class DrillThroughResponse extends Response {
    public DrillThroughVO data;
}
