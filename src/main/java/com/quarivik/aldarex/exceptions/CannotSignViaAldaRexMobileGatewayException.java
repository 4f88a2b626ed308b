package com.quarivik.aldarex.exceptions;

/**
 * The mobile signature gateway could not sign the data.
 */
public class CannotSignViaAldaRexMobileGatewayException extends AldaRexException {

    public CannotSignViaAldaRexMobileGatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
