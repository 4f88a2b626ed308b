package com.quarivik.aldarex.exceptions;

/**
 * Base of the library's checked exceptions. Subclasses may set exceptionCode to tell the caller
 * which failure happened; it stays 0 otherwise.
 */
public class AldaRexException extends Exception {

    protected int exceptionCode;

    public AldaRexException() {
    }

    public AldaRexException(String message) {
        super(message);
    }

    public AldaRexException(String message, Throwable cause) {
        super(message, cause);
    }

    public AldaRexException(Throwable cause) {
        super(cause);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
