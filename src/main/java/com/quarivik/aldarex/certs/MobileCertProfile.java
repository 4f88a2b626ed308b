/*
 * Holds a certificate's serial number, its raw bytes, a SHA-256 digest and an issuer certificate
 * in DER; nothing here computes or checks these values.
 */
package com.quarivik.aldarex.certs;

import java.math.BigInteger;

public class MobileCertProfile {
    private BigInteger serialNumber;
    private byte[] certificateData;
    private byte[] certificateDigestSha256;
    private byte[] issuerCertDER;

    public byte[] getCertificateData() {
        return certificateData;
    }

    public byte[] getCertificateDigestSha256() {
        return certificateDigestSha256;
    }

    public byte[] getIssuerCertDER() {
        return issuerCertDER;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * Setters keep the array reference they are given, so later changes to the caller's array show
     * through the getters.
     */
    public void setCertificateData(byte[] certificateData) {
        this.certificateData = certificateData;
    }

    public void setCertificateDigestSha256(byte[] certificateDigestSha256) {
        this.certificateDigestSha256 = certificateDigestSha256;
    }

    public void setIssuerCertDER(byte[] issuerCertDER) {
        this.issuerCertDER = issuerCertDER;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }
}
