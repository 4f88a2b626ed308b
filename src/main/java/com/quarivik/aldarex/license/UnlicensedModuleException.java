/*
 * Signals a module without a license. getExceptionCode is overridden to return 2103 whatever the
 * inherited field holds, so an instance from the no-argument constructor, which leaves that field
 * untouched, still reports 2103.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class UnlicensedModuleException extends AldaRexException {
    public UnlicensedModuleException() {
    }

    public UnlicensedModuleException(String message) {
        super(message);
        this.exceptionCode = 2103;
    }

    public UnlicensedModuleException(String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = 2103;
    }

    public UnlicensedModuleException(Throwable cause) {
        super(cause);
        this.exceptionCode = 2103;
    }

    @Override
    public int getExceptionCode() {
        return 2103;
    }
}
