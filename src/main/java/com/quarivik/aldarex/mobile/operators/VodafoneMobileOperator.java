/*
 * Checks and reformats a cellphone number, then asks the signing gateway for the subscriber's
 * certificate profile under the Vodafone operator code or for a PKCS#1 signature over a digest the
 * caller supplies. Both public overrides put a 0 in front when it is missing, keep only digits and
 * dots, and throw InvalidCellPhoneNumberException below 11 characters. Private static helpers
 * build the form string, pass it with the configured gateway address to the inherited
 * postGatewayRequest, and decode the Base64 fields of the reply into the result objects.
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
import com.quarivik.aldarex.mobile.MobileSignatureManager;
import com.quarivik.aldarex.mobile.struct.MobileSignatureCommons;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import java.math.BigInteger;
import java.net.URLEncoder;

import org.json.JSONObject;

public class VodafoneMobileOperator extends MobileOperator {
   
    private final static String LOG_TAG = "Vodafone Mobile Operator";

    public static VodafoneMobileOperator newInstance() {
        return new VodafoneMobileOperator();
    }

    @Override
    public MobileCertProfile getCertificateInfo(String cellphoneNumber)
            throws InvalidCellPhoneNumberException, CannotRetrieveResponseFromAldaRexMobileGatewayException, AldaRexException {

        // The number is saved as passed so the error text shows the caller's input.
        String providedNumber = cellphoneNumber;

        // phone number formatting
        if (!cellphoneNumber.startsWith("0")) {
            cellphoneNumber = "0".concat(cellphoneNumber);
        }
        // Stripping happens after the 0 check: "532-123-45-67" becomes "0532-123-45-67" and then
        // "05321234567", which is 11 characters and passes.
        cellphoneNumber = cellphoneNumber.replaceAll("[^\\d.]", "");

        // if cellphone number is still lack of 0 prefix and structure
        if (cellphoneNumber.length() < 11) {
            // Reached when fewer than 11 characters remain, for example "0123" from the input
            // "123"; there is no upper limit on length.
            String errorMessage = "The provided phone number " + providedNumber + " is invalid";
            Log.e(LOG_TAG, errorMessage);
            throw new InvalidCellPhoneNumberException(errorMessage);
        }

        // The profile request carries OPERATOR_VODAFONE with the normalised number.
        return fetchCertProfile(MobileSignatureCommons.OPERATOR_VODAFONE, cellphoneNumber);
    }

    @Override
    public ResponseSignDataPKCS1 signDataPKCS1(String cellphoneNumber, String dataToBeDisplayed, byte[] digest)
            throws InvalidCellPhoneNumberException, CannotRetrieveResponseFromAldaRexMobileGatewayException,
            CannotSignViaAldaRexMobileGatewayException, CannotPostXMLRequestToMSSPException,
            CannotSignOnMSSPException {

        String providedNumber = cellphoneNumber;

        // phone number formatting
        if (!cellphoneNumber.startsWith("0")) {
            cellphoneNumber = "0".concat(cellphoneNumber);
        }
        cellphoneNumber = cellphoneNumber.replaceAll("[^\\d.]", "");

        // if cellphone number is still lack of 0 prefix and structure
        if (cellphoneNumber.length() < 11) {
            String errorMessage = "The provided phone number " + providedNumber + " is invalid";
            Log.e(LOG_TAG, errorMessage);
            throw new InvalidCellPhoneNumberException(errorMessage);
        }

        // Gets the same number checks as getCertificateInfo, and signing failures then arrive
        // wrapped by signData.
        return signData(cellphoneNumber, dataToBeDisplayed, digest);
    }

    // ####### the private static methods concerning the operator #######
    private static MobileCertProfile fetchCertProfile(String operator, String cellphoneNumber)
            throws CannotRetrieveResponseFromAldaRexMobileGatewayException {

        // Every exception, including JSON, parse and Base64 errors, ends up as
        // CannotRetrieveResponseFromAldaRexMobileGatewayException.
        try {
            // data preparation
            String params = "action=get-profile"
                    + "&operator=" + operator
                    + "&cellphoneNumber=" + cellphoneNumber;

            // The number is not URL-encoded here because the callers have already reduced it to
            // digits and dots.
            JSONObject jObject = postGatewayRequest(MobileSignatureManager.getInstance().getConfiguration().getGatewayAddress(), params);

            String issuerCertDer = jObject.getString("issuerCertDER");
            // A value that is not a JSON string fails the cast with ClassCastException, and a
            // missing key throws JSONException; the catch below rewraps both.
            String certificateDigestSha256 = (String) jObject.get("certificateDigestSha256");

            // set values to the object
            MobileCertProfile mobileCertProf = new MobileCertProfile();
            // A non-decimal serialNumber makes BigInteger throw NumberFormatException, which also
            // ends in the catch below.
            mobileCertProf.setSerialNumber(new BigInteger(jObject.getString("serialNumber")));
            mobileCertProf.setIssuerCertDER(Base64.decode(issuerCertDer, Base64.DEFAULT));
            // Malformed Base64 throws IllegalArgumentException from decode; DEFAULT mode accepts
            // line breaks in the input.
            mobileCertProf.setCertificateDigestSha256(Base64.decode(certificateDigestSha256, Base64.DEFAULT));

            return mobileCertProf;

        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot get certificate info from Nordwell Mobile Gateway", e);
            throw new CannotRetrieveResponseFromAldaRexMobileGatewayException(
                    "Cannot get certificate info from Nordwell Mobile Gateway", e);
        }
    }

    /**
     * Every exception in the body, including URL encoding, JSON and Base64 errors, is logged and
     * rethrown as CannotSignViaAldaRexMobileGatewayException, not as the retrieval exception.
     */
    private static ResponseSignDataPKCS1 signData(String cellphoneNumber, String dataToBeDisplayed, byte[] digest)
            throws CannotRetrieveResponseFromAldaRexMobileGatewayException, CannotSignViaAldaRexMobileGatewayException {

        // NO_WRAP keeps the digest's Base64 on one line, and URLEncoder then escapes its '+', '/'
        // and '=' so form decoding leaves it intact. The display text is encoded so that spaces
        // and '&' cannot split the parameters.
        try {
            // data preparation
            String params = MobileSignatureCommons.PARAM_ACTION + "=" + MobileSignatureCommons.ACTION_SIGN_PKCS1
            + "&" + MobileSignatureCommons.PARAM_OPERATOR + "=" + MobileSignatureCommons.OPERATOR_TURKCELL
            + "&" + MobileSignatureCommons.PARAM_CELLPHONE_NUMBER + "=" + cellphoneNumber
            + "&" + MobileSignatureCommons.PARAM_DATA_TO_BE_DISPLAYED + "=" + URLEncoder.encode(dataToBeDisplayed, "utf-8")
            + "&" + MobileSignatureCommons.PARAM_DIGEST_BASE_64 + "=" + URLEncoder.encode(Base64.encodeToString(digest, Base64.NO_WRAP), "utf-8");

            JSONObject jObject = postGatewayRequest(MobileSignatureManager.getInstance().getConfiguration().getGatewayAddress(), params);

            ResponseSignDataPKCS1 signature = new ResponseSignDataPKCS1();
            signature.setCertificate(Base64.decode(jObject.getString("certificateBase64"), Base64.DEFAULT));
            // The signature field goes through toString, so a non-string value is turned into text
            // and then decoded.
            signature.setSignature(Base64.decode(jObject.get("signatureBase64").toString(), Base64.DEFAULT));

            return signature;

        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot sign data via gateway", e);
            throw new CannotSignViaAldaRexMobileGatewayException("Cannot sign data via gateway", e);
        }
    }

}
