package com.milato.exception;

/**
 * The Class ServiceException.
 */
public class ServiceException extends Exception {
  
    /**
     * code stays -1 unless the thrower sets it, and the detail text is in message rather than
     * getMessage().
     */
    public ServiceException() {
    }
    
    /**
     * The code.
     */
    public int code = -1;
    /**
     * The message.
     */
    public String message = null;
}
