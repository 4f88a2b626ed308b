/*
 * Holds the certificate and signature bytes that signData decodes from Base64. The getters return
 * the stored arrays themselves, so changes a caller makes show in this object.
 */
package com.quarivik.aldarex.mobile.struct;

public class ResponseSignDataPKCS1 {

    private byte[] certificate;
    private byte[] signature;

    public byte[] getCertificate() {
        return certificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
