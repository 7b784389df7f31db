/*
 * Holds one data set, which Response.toString writes out as a JSON object.
 */
package com.melvinix.proxy.vo.responses;

import com.melvinix.proxy.vo.DataSetVO;

public class DataResponse extends Response {
    public DataSetVO data;
}
