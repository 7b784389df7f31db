/*
 * Holds the level list, written as a JSON array under the key data.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.LevelVO;

public class DiscoverLevelsResponse extends Response {
    public LevelVO[] data;
}
