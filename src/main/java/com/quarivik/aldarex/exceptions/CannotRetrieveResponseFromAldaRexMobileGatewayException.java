package com.quarivik.aldarex.exceptions;

/**
 * The mobile signature gateway gave no usable answer.
 */
public class CannotRetrieveResponseFromAldaRexMobileGatewayException extends AldaRexException {

    public CannotRetrieveResponseFromAldaRexMobileGatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
