/*
 * Holds a numeric response code and its text. The code is 0 and the text null until the setters
 * are called, because neither has an initialiser.
 */
package com.quarivik.aldarex.mobile.struct;

public class ResponsePostXMLRequestToMSSP {

    private int responseCode;
    private String responseText;

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
