package com.quarivik.aldarex.exceptions;

/**
 * The card refused the user PIN.
 */
public class CannotLoginToSigningDeviceException extends AldaRexException {

    public CannotLoginToSigningDeviceException(String message) {
        super(message);
    }
}
