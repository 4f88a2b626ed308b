package com.quarivik.aldarex.tasks;

import com.quarivik.aldarex.certs.ArkX509Certificate;

/**
 * A PDF to sign with PAdESHandler. The handler stores the prepared PDF (with the empty signature
 * slot) here between its two passes.
 */
public class PAdESSigningTask {

    private final byte[] pdfData;
    private final ArkX509Certificate signingCertificate;
    private final SignatureLogo logo;
    private String signatureType = CAdESSigningTask.SIGNATURE_TYPE_BES;
    private byte[] tempPDF;

    public PAdESSigningTask(byte[] pdfData, ArkX509Certificate signingCertificate, SignatureLogo logo) {
        this.pdfData = pdfData;
        this.signingCertificate = signingCertificate;
        this.logo = logo;
    }

    public byte[] getPdfData() {
        return pdfData;
    }

    public ArkX509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    public SignatureLogo getLogo() {
        return logo;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public byte[] getTempPDF() {
        return tempPDF;
    }

    public void setTempPDF(byte[] tempPDF) {
        this.tempPDF = tempPDF;
    }
}
