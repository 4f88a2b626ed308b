package com.quarivik.aldarex.tasks;

/**
 * The visible signature of a PAdES signing task: the PDF signature field it is placed in.
 */
public class SignatureLogo {

    private final String signatureFieldName;

    public SignatureLogo(String signatureFieldName) {
        this.signatureFieldName = signatureFieldName;
    }

    public String getSignatureFieldName() {
        return signatureFieldName;
    }
}
