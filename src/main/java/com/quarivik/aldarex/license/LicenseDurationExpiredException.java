/*
 * Thrown by LicenseManager.check when the license duration has expired; its code is 2103.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class LicenseDurationExpiredException extends AldaRexException {
    @Override
    public int getExceptionCode() {
        return 2103;
    }
}
