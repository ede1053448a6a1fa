package com.milato.exception;

/**
 * The Class ConnectionException.
 */
public class ConnectionException extends Exception {
    /**
     * Leaves getMessage() null; callers read the public message field instead.
     */
    public ConnectionException() {
       
    }
    /**
     * The message.
     */
    public String message = null;
}
