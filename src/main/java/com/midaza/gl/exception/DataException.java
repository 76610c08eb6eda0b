/*
 * Unchecked exception for data failures. Its static factories build instances with fixed messages
 * for a service that gave no response, a rejected or unauthorised app key, and badly formatted
 * data.
 */
package com.midaza.gl.exception;

public class DataException extends RuntimeException {

    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }

    public DataException(String msg, Throwable e) {
        super(msg, e);
    }

    public static DataException serviceBodyNull() {
        return new DataException("service is not Response !");
    }

    public static DataException appKeyError() {
        return new DataException("appKey error or permission denied!");
    }

    public static DataException dataFormatError() {
        return new DataException("data format error !");
    }
}
