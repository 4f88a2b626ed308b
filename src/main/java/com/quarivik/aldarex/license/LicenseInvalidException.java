/*
 * Thrown by LicenseManager.check when the license status is invalid; its code is 2105.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class LicenseInvalidException extends AldaRexException {
    @Override
    public int getExceptionCode() {
        return 2105;
    }
}
