/*
 * Implements the mobile operator calls on top of the gateway. Each public method normalizes the
 * phone number, rejects it if it is too short, and delegates to a private helper. The helper
 * builds a form request, posts it through MobileOperator.postGatewayRequest to the address in the
 * shared MobileSignatureManager configuration, and maps fields of the returned JSON data object to
 * a result. getCertificateInfo yields a certificate profile, and signDataPKCS1 yields a
 * certificate and signature for a digest.
 */
package com.quarivik.aldarex.mobile.operators;

import android.util.Base64;
import android.util.Log;

import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotPostXMLRequestToMSSPException;
import com.quarivik.aldarex.exceptions.CannotRetrieveResponseFromAldaRexMobileGatewayException;
import com.quarivik.aldarex.exceptions.CannotSignOnMSSPException;
import com.quarivik.aldarex.exceptions.CannotSignViaAldaRexMobileGatewayException;
import com.quarivik.aldarex.exceptions.InvalidCellPhoneNumberException;
import com.quarivik.aldarex.mobile.GatewayConfiguration;
import com.quarivik.aldarex.mobile.MobileSignatureManager;
import com.quarivik.aldarex.mobile.struct.MobileSignatureCommons;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import java.math.BigInteger;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AvealMobileOperator extends MobileOperator {
    public static AvealMobileOperator newInstance() {
        return new AvealMobileOperator();
    }

    @Override
    public MobileCertProfile getCertificateInfo(String cellPhoneNumber) throws InvalidCellPhoneNumberException, CannotRetrieveResponseFromAldaRexMobileGatewayException, AldaRexException {
        // Adds a leading 0 when missing, then strips every character other than digits and dots;
        // the prefix check runs before stripping, so '+90 532 123 45 67' becomes '0+90 532 123 45
        // 67' and then '0905321234567'. A null number throws NullPointerException here.
        String normalizedNumber = cellPhoneNumber;
        if (!normalizedNumber.startsWith("0")) {
            normalizedNumber = "0".concat(String.valueOf(normalizedNumber));
        }

        normalizedNumber = normalizedNumber.replaceAll("[^\\d.]", "");
        // Fewer than 11 characters after normalizing is rejected: '532123456' becomes
        // '0532123456', 10 characters, and throws, while '5321234567' becomes '05321234567', 11
        // characters, and passes.
        if (normalizedNumber.length() < 11) {
            String errorMessage = "The provided phone number " + cellPhoneNumber + " is invalid";
            Log.e("Avea Mobile Operator", errorMessage);
            throw new InvalidCellPhoneNumberException(errorMessage);
        }

        return fetchCertProfile(MobileSignatureCommons.OPERATOR_AVEA, normalizedNumber);
    }

    /**
     * Every failure is wrapped as CannotRetrieveResponseFromAldaRexMobileGatewayException. This
     * includes a null data object from an unsuccessful response, a missing field, and bad Base64.
     */
    private static MobileCertProfile fetchCertProfile(String operator, String cellPhoneNumber) throws CannotRetrieveResponseFromAldaRexMobileGatewayException {
        try {
            // Values are concatenated without URL encoding; after normalizing, the number holds
            // only digits and dots.
            String params = "action=get-profile&operator=" + operator + "&cellphoneNumber=" + cellPhoneNumber;
            GatewayConfiguration gwConfig = MobileSignatureManager.getInstance().getConfiguration();
            JSONObject jsonObject = MobileOperator.postGatewayRequest(gwConfig.getGatewayAddress(), params);
            String issuerCertBase64 = jsonObject.getString("issuerCertDER");
            String certDigestBase64 = (String)jsonObject.get("certificateDigestSha256");
            MobileCertProfile mobileCertProfile = new MobileCertProfile();
            // The serial number is parsed as a decimal string; a non-numeric value throws
            // NumberFormatException, which the catch below wraps.
            mobileCertProfile.setSerialNumber(new BigInteger(jsonObject.getString("serialNumber")));
            // Both byte fields arrive Base64-encoded and are decoded with the default flags.
            mobileCertProfile.setIssuerCertDER(Base64.decode(issuerCertBase64, Base64.DEFAULT));
            mobileCertProfile.setCertificateDigestSha256(Base64.decode(certDigestBase64, Base64.DEFAULT));
            return mobileCertProfile;
        }
        catch(Exception e) {
            Log.e("Avea Mobile Operator", "Cannot get certificate info from AldaRex Mobile Gateway", e);
            throw new CannotRetrieveResponseFromAldaRexMobileGatewayException("Cannot get certificate info from AldaRex Mobile Gateway", e);
        }
    }

    @Override
    public ResponseSignDataPKCS1 signDataPKCS1(String cellPhoneNumber, String dataToDisplay, byte[] digest) throws InvalidCellPhoneNumberException, CannotRetrieveResponseFromAldaRexMobileGatewayException, CannotSignViaAldaRexMobileGatewayException, CannotPostXMLRequestToMSSPException, CannotSignOnMSSPException {
        // Same normalization and 11-character minimum as getCertificateInfo; only a number that
        // passes reaches the gateway.
        String normalizedNumber = cellPhoneNumber;
        if (!normalizedNumber.startsWith("0")) {
            normalizedNumber = "0".concat(String.valueOf(normalizedNumber));
        }

        normalizedNumber = normalizedNumber.replaceAll("[^\\d.]", "");
        if (normalizedNumber.length() < 11) {
            String errorMessage = "The provided phone number " + cellPhoneNumber + " is invalid";
            Log.e("Avea Mobile Operator", errorMessage);
            throw new InvalidCellPhoneNumberException(errorMessage);
        }
        else {
            return signViaGateway(normalizedNumber, dataToDisplay, digest);
        }
    }

    /**
     * Every failure is caught and rewrapped as CannotSignViaAldaRexMobileGatewayException. This
     * includes the gateway's own exception and a null data object from an unsuccessful response.
     */
    private static ResponseSignDataPKCS1 signViaGateway(String cellPhoneNumber, String dataToDisplay, byte[] digest) throws CannotRetrieveResponseFromAldaRexMobileGatewayException, CannotSignViaAldaRexMobileGatewayException {
        try {
            // The display text and the Base64 digest are URL-encoded because they can contain
            // spaces, '+', '/' or '='; NO_WRAP keeps the Base64 digest on one line.
            String params = "action=sign-pkcs1&operator=" + MobileSignatureCommons.OPERATOR_TURKCELL + "&cellphoneNumber=" + cellPhoneNumber + "&dataToBeDisplayed=" + URLEncoder.encode(dataToDisplay, "utf-8") + "&digestBase64=" + URLEncoder.encode(Base64.encodeToString(digest, Base64.NO_WRAP), "utf-8");
            GatewayConfiguration gwConfig = MobileSignatureManager.getInstance().getConfiguration();
            JSONObject jsonObject = MobileOperator.postGatewayRequest(gwConfig.getGatewayAddress(), params);
            ResponseSignDataPKCS1 responseSignedData = new ResponseSignDataPKCS1();
            responseSignedData.setCertificate(Base64.decode(jsonObject.getString("certificateBase64"), Base64.DEFAULT));
            // get(...).toString() accepts any JSON value type for the signature, whereas getString
            // reads the certificate.
            responseSignedData.setSignature(Base64.decode(jsonObject.get("signatureBase64").toString(), Base64.DEFAULT));
            return responseSignedData;
        }
        catch(Exception e) {
            Log.e("Avea Mobile Operator", "Cannot sign data via gateway", e);
            throw new CannotSignViaAldaRexMobileGatewayException("Cannot sign data via gateway", e);
        }
    }

}
