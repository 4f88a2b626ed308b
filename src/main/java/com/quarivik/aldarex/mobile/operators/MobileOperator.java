/*
 * Base for operator-specific mobile signature clients. Subclasses implement certificate lookup and
 * PKCS#1 signing, and they share postGatewayRequest. That method sends a form-encoded POST over
 * HttpURLConnection, reads the whole body, parses it as JSON and returns its data object. Every
 * failure in that request, from a bad address to a missing JSON field, is wrapped in
 * CannotRetrieveResponseFromAldaRexMobileGatewayException, with the endpoint in the message.
 */
package com.quarivik.aldarex.mobile.operators;

import android.util.Log;

import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotRetrieveResponseFromAldaRexMobileGatewayException;
import com.quarivik.aldarex.mobile.struct.ResponsePostXMLRequestToMSSP;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class MobileOperator {
    /**
     * Set and read only through the accessors below; the abstract methods take the number as a
     * parameter instead.
     */
    private String cellPhoneNumber;

    public String getCellPhoneNumber() {
        return cellPhoneNumber;
    }

    public void setCellPhoneNumber(String number) {
        cellPhoneNumber = number;
    }

    public abstract MobileCertProfile getCertificateInfo(String cellPhoneNumber) throws AldaRexException;

    public abstract ResponseSignDataPKCS1 signDataPKCS1(String cellPhoneNumber, String dataToDisplay, byte[] digest) throws AldaRexException;

    /**
     * Posts a form-encoded request to the gateway and returns the "data" object of the JSON response,
     * or null when the response is not successful.
     */
    protected static JSONObject postGatewayRequest(String endPoint, String httpRequest) throws CannotRetrieveResponseFromAldaRexMobileGatewayException {
        try {
            ResponsePostXMLRequestToMSSP responseObject = new ResponsePostXMLRequestToMSSP();
            byte[] postData = httpRequest.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            URL url = new URL(endPoint);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // Content-Length is the UTF-8 byte count of the request string computed above.
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setUseCaches(false);
            // Output must be enabled before getOutputStream so the body is sent with the POST.
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(httpRequest);
            wr.flush();
            wr.close();
            // Getting the response code completes the request; an HTTP error status makes
            // getInputStream on the next line throw IOException, which is wrapped below.
            int responseCode = connection.getResponseCode();
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String inputLine;
            // Lines are joined without separators, which leaves the meaning of a JSON body
            // unchanged.
            while((inputLine = inputStream.readLine()) != null) {
                stringBuilder.append(inputLine);
            }

            inputStream.close();
            String responseString = stringBuilder.toString();
            responseObject.setResponseCode(responseCode);
            responseObject.setResponseText(responseString);
            JSONObject jsonObject = new JSONObject(responseString);
            // getBoolean throws when 'success' is missing or cannot be read as a boolean, so such
            // a body also ends in the wrapped exception.
            Boolean isSuccess = jsonObject.getBoolean("success");
            JSONObject jsonData = null;
            // When success is false, null is returned; callers that read fields from it then throw
            // NullPointerException inside their own try blocks.
            if (isSuccess) {
                jsonData = jsonObject.getJSONObject("data");
            }

            return jsonData;
        }
        catch(Exception e) {
            Log.e("Mobile Operator", "Cannot retrieve MSSP request response from gateway at address ".concat(String.valueOf(endPoint)), e);
            throw new CannotRetrieveResponseFromAldaRexMobileGatewayException("Cannot retrieve MSSP request response from gateway at address ".concat(String.valueOf(endPoint)), e);
        }
    }
}
