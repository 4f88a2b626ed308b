/*
 * Signals an unlicensed device type; each of its four constructors sets the inherited
 * exceptionCode field to 2106, so the code is the same however the exception is built.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class UnlicensedDeviceType extends AldaRexException {
    public UnlicensedDeviceType() {
        this.exceptionCode = 2106;
    }

    public UnlicensedDeviceType(String message) {
        super(message);
        this.exceptionCode = 2106;
    }

    public UnlicensedDeviceType(String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = 2106;
    }

    public UnlicensedDeviceType(Throwable cause) {
        super(cause);
        this.exceptionCode = 2106;
    }
}
