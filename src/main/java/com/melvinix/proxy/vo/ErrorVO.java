/*
 * Wraps an error message; createError builds one with the message already set.
 */
package com.melvinix.proxy.vo;

public class ErrorVO {
    public String message;
    
    public static ErrorVO createError(String message) {
        ErrorVO error = new ErrorVO();
        error.message = message;
        return error;
    }
}
