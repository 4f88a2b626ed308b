package com.quarivik.aldarex.tasks;

import com.quarivik.aldarex.certs.ArkX509Certificate;

/**
 * What CAdESBuilder signs: the digest of the content (not the content itself), the signing
 * certificate and the options of the signature.
 */
public class CAdESSigningTask {

    /**
     * The basic form (ETSI EN 319 122-1): signed content type, message digest and signing
     * certificate attributes, optionally the signing time. The only form CAdESBuilder makes.
     */
    public static final String SIGNATURE_TYPE_BES = "CAdES-BES";

    private byte[] contentDigest;
    private boolean contentAttached;
    private boolean addSigningTime = true;
    private ArkX509Certificate signingCertificate;
    /**
     * A MessageDigest name; it must be the algorithm the content digest was made with.
     */
    private String digestAlgorithm = "SHA-256";
    private String signatureType = SIGNATURE_TYPE_BES;

    public byte[] getContentDigest() {
        return contentDigest;
    }

    public void setContentDigest(byte[] contentDigest) {
        this.contentDigest = contentDigest;
    }

    public boolean isContentAttached() {
        return contentAttached;
    }

    public void isContentAttached(boolean contentAttached) {
        this.contentAttached = contentAttached;
    }

    public boolean isAddSigningTime() {
        return addSigningTime;
    }

    public void setAddSigningTime(boolean addSigningTime) {
        this.addSigningTime = addSigningTime;
    }

    public ArkX509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    public void setSigningCertificate(ArkX509Certificate signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }
}
