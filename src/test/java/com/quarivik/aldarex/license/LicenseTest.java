/*
 * Checks the licence gate in front of the signing handlers. With the built-in expiry, both loading
 * any licence and constructing PAdESHandler directly throw LicenseDurationExpiredException. When
 * the manager is only given a check address and load is never called, PAdESHandler.newInstance
 * throws LicenseNotCheckedException.
 */
package com.quarivik.aldarex.license;

import static org.junit.Assert.fail;

import com.quarivik.aldarex.handlers.PAdESHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void theBuiltInExpiryRefusesEveryLicence() throws Exception {
        try {
            LicenseManager.getInstance().load("any-licence");
            fail("an expired licence was accepted");
        } catch (LicenseDurationExpiredException expected) {
        }
        try {
            new PAdESHandler();
            fail("PAdESHandler was made past the licence check");
        } catch (LicenseDurationExpiredException expected) {
        }
    }

    @Test
    public void noHandlerBeforeALicenceIsLoaded() throws Exception {
        // Sets the check address on the manager but never loads a licence, so no check has
        // happened when the handler is requested.
        LicenseManager.getInstance("http://127.0.0.1:1/check-license");
        try {
            PAdESHandler.newInstance();
            fail("PAdESHandler was made with no licence loaded");
        } catch (LicenseNotCheckedException expected) {
        }
    }
}
