/*
 * Holds the measure list, written as a JSON array under the key data.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.MeasureVO;

public class DiscoverMeasuresResponse extends Response {
    public MeasureVO[] data;
}
