/*
 * Holds the process-wide license state as a singleton and gates the library on it. load records a
 * license id, sets the status from a time check and then validates it, while check throws the
 * exception that matches the current status. Until load runs, status holds the not-checked value,
 * so check fails, and so does any caller that depends on it, such as the PAdES handler
 * constructor.
 */
package com.quarivik.aldarex.license;

import android.util.Log;

import com.quarivik.aldarex.devices.ArkSigningDevice;

import java.util.Calendar;

public class LicenseManager {
    private static LicenseManager instance = new LicenseManager();
    private final String defaultServiceUrl = "https://service.signing-vendor.example/check-license";
    private final int statusNotChecked = -1;
    private final int statusValid = 0;
    private final int statusExpired = 1;
    private final int statusModuleUnlicensed = 2;
    private final int statusUsersExceeded = 3;
    private final int statusInvalid = 4;
    private int status = statusNotChecked;
    private String licenseId;
    private String serviceUrl = defaultServiceUrl;

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance with a new one, discarding any loaded status; load must be
     * called again before check can pass.
     */
    public static LicenseManager getInstance(String serviceUrl) {
        instance = new LicenseManager();
        instance.serviceUrl = serviceUrl;
        return instance;
    }

    /**
     * Returns 0, equal to statusValid, while the current time is before a fixed cutoff and 1,
     * equal to statusExpired, from then on.
     */
    private static int evaluateDuration() {
        Calendar today = Calendar.getInstance();
        Calendar expireAt = Calendar.getInstance();
        expireAt.set(2021, 1, 1, 0, 0, 0);
        return (expireAt.getTime().compareTo(today.getTime()) > 0) ? 0 : 1;
    }

    public void load(String licenseId) throws LicenseNotCheckedException, LicenseDurationExpiredException, NumberOfAllowedUsersExceededException, UnlicensedModuleException, LicenseInvalidException {
        this.licenseId = licenseId;
        // evaluateDuration yields only 0 or 1, so after load the check either passes or throws
        // LicenseDurationExpiredException.
        this.status = evaluateDuration();
        check();
    }

    /**
     * Status values with no branch below, including statusValid, return normally.
     */
    public void check() throws LicenseNotCheckedException, LicenseDurationExpiredException, UnlicensedModuleException, NumberOfAllowedUsersExceededException, LicenseInvalidException {
        if (status == statusNotChecked) {
            Log.e("AldaRex", "License is not checked");
            throw new LicenseNotCheckedException();
        }
        else if (status == statusExpired) {
            Log.e("AldaRex", "License duration is expired");
            throw new LicenseDurationExpiredException();
        }
        else if (status == statusModuleUnlicensed) {
            Log.e("AldaRex", "The module is not licensed");
            throw new UnlicensedModuleException();
        }
        else if (status == statusUsersExceeded) {
            Log.e("AldaRex", "The number of allowed users is exceeded");
            throw new NumberOfAllowedUsersExceededException();
        }
        else if (status == statusInvalid) {
            Log.e("AldaRex", "The license is invalid");
            throw new LicenseInvalidException();
        }
    }

    public void checkModule(String module) throws UnlicensedModuleException {

    }

    public void checkDevice(ArkSigningDevice device) throws UnlicensedDeviceType {

    }
}
