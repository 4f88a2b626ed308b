/*
 * Checks and reformats a cellphone number, then asks the signing gateway either for the
 * subscriber's certificate profile under the Turkcell operator code or for a PKCS#1 signature over
 * a digest the caller supplies. Both public overrides reformat the number the same way: they add a
 * leading 0 if it is missing, strip every character except digits and dots, and reject any result
 * shorter than 11 characters. Each then calls a private static helper that builds a form parameter
 * string and passes it, with the gateway address from MobileSignatureManager's configuration, to
 * the inherited postGatewayRequest. The helper copies Base64 fields of the returned JSONObject
 * into MobileCertProfile or ResponseSignDataPKCS1. The class keeps no instance state.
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

public class TurkcellMobileOperator extends MobileOperator {

    private final static String LOG_TAG = "Turkcell Mobile Operator";

    public static TurkcellMobileOperator newInstance() {
        return new TurkcellMobileOperator();
    }

    @Override
    public MobileCertProfile getCertificateInfo(String cellphoneNumber) 
            throws InvalidCellPhoneNumberException, CannotRetrieveResponseFromAldaRexMobileGatewayException, AldaRexException {

        // The input is kept as given so the error message shows what the caller passed, not the
        // reformatted string.
        String providedNumber = cellphoneNumber;

        // phone number formatting
        if (!cellphoneNumber.startsWith("0")) {
            // The 0 is added before separators are stripped, so the test looks at the raw first
            // character: "532 123 45 67" becomes "0532 123 45 67" here and "05321234567" after the
            // next line.
            cellphoneNumber = "0".concat(cellphoneNumber);
        }
        // Keeps only ASCII digits and dots, so any dot still counts toward the length checked
        // below.
        cellphoneNumber = cellphoneNumber.replaceAll("[^\\d.]", "");
        
        // if cellphone number is still lack of 0 prefix and structure
        if (cellphoneNumber.length() < 11) {
            // Only a minimum length is enforced: "12345" becomes "012345", six characters, and is
            // rejected, while anything of 11 or more characters goes on to the gateway.
            String errorMessage = "The provided phone number " + providedNumber + " is invalid";
            Log.e(LOG_TAG, errorMessage);
            throw new InvalidCellPhoneNumberException(errorMessage);
        }
        
        // The gateway is asked for the profile stored under the Turkcell operator code for this
        // normalised number.
        return fetchCertProfile(MobileSignatureCommons.OPERATOR_TURKCELL, cellphoneNumber);
    }

    @Override
    public ResponseSignDataPKCS1 signDataPKCS1(String cellphoneNumber, String dataToBeDisplayed, byte[] digest)
            throws InvalidCellPhoneNumberException, CannotRetrieveResponseFromAldaRexMobileGatewayException,
            CannotSignViaAldaRexMobileGatewayException, CannotPostXMLRequestToMSSPException, CannotSignOnMSSPException {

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
        
        // Any failure from here on arrives as CannotSignViaAldaRexMobileGatewayException from
        // signData.
        return signData(cellphoneNumber, dataToBeDisplayed, digest);
    }
    
    // ####### the private static methods concerning the operator #######
    private static MobileCertProfile fetchCertProfile(String operator, String cellphoneNumber)
            throws CannotRetrieveResponseFromAldaRexMobileGatewayException {

        // Any failure is logged and rethrown as
        // CannotRetrieveResponseFromAldaRexMobileGatewayException with the original as its
        // cause. This covers transport errors, a missing JSON key, a non-numeric serial and bad
        // Base64.
        try {
            // data preparation
            String params = "action=get-profile" 
                    + "&operator=" + operator 
                    + "&cellphoneNumber=" + cellphoneNumber; 
            
            // The number goes in without URL encoding because callers pass it only after
            // normalisation, when it holds just digits and dots, which form encoding leaves
            // unchanged.
            JSONObject jObject = postGatewayRequest(MobileSignatureManager.getInstance().getConfiguration().getGatewayAddress(), params);
            
            String issuerCertDer = jObject.getString("issuerCertDER");
            // Read with get and a cast rather than getString, so a non-string value throws
            // ClassCastException, which the catch below rewraps like any other failure.
            String certificateDigestSha256 = (String) jObject.get("certificateDigestSha256");

            // set values to the object
            MobileCertProfile mobileCertProf = new MobileCertProfile();
            // serialNumber must be a decimal string: "12345" parses, while "0x1A" throws
            // NumberFormatException.
            mobileCertProf.setSerialNumber(new BigInteger(jObject.getString("serialNumber")));
            // Base64.DEFAULT decoding accepts line breaks in the gateway's text, and bad padding
            // throws IllegalArgumentException, which is rewrapped below.
            mobileCertProf.setIssuerCertDER(Base64.decode(issuerCertDer, Base64.DEFAULT));
            mobileCertProf.setCertificateDigestSha256(Base64.decode(certificateDigestSha256, Base64.DEFAULT));
            
            return mobileCertProf;

        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot get certificate info from Nordwell Mobile Gateway", e);
            throw new CannotRetrieveResponseFromAldaRexMobileGatewayException(
                    "Cannot get certificate info from Nordwell Mobile Gateway", e);
        }
    }

    /**
     * Unlike fetchCertProfile, failures here surface as
     * CannotSignViaAldaRexMobileGatewayException.
     */
    private static ResponseSignDataPKCS1 signData(String cellphoneNumber, String dataToBeDisplayed, byte[] digest)
            throws CannotRetrieveResponseFromAldaRexMobileGatewayException, CannotSignViaAldaRexMobileGatewayException {

        // The display text and the digest are URL-encoded because a NO_WRAP Base64 digest can
        // contain '+', '/' and '='. URLEncoder turns these into %2B, %2F and %3D, so form decoding
        // does not read a '+' as a space.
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
            // Unlike the certificate, the signature is read through get().toString(), so a
            // non-string JSON value is turned into text and handed to the decoder instead of being
            // refused at the lookup.
            signature.setSignature(Base64.decode(jObject.get("signatureBase64").toString(), Base64.DEFAULT));
            
            return signature;
            
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot sign data via gateway", e);
            throw new CannotSignViaAldaRexMobileGatewayException("Cannot sign data via gateway", e);
        }    
    }
}
