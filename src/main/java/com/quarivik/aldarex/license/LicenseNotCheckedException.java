/*
 * Thrown by LicenseManager.check while no license has been loaded; its code is 2101.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class LicenseNotCheckedException extends AldaRexException {
    @Override
    public int getExceptionCode() {
        return 2101;
    }
}
