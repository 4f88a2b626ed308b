package com.quarivik.aldarex.exceptions;

/**
 * A command APDU was refused by the card or could not be exchanged.
 */
public class CannotPerformAPDUException extends AldaRexException {

    public CannotPerformAPDUException(String message) {
        super(message);
    }

    public CannotPerformAPDUException(String message, Throwable cause) {
        super(message, cause);
    }
}
