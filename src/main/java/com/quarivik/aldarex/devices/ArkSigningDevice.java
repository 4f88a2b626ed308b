package com.quarivik.aldarex.devices;

import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A device that holds signing keys: a smart card behind a reader or a mobile signature service.
 */
public abstract class ArkSigningDevice {

    protected boolean mobileDevice;
    protected int maxSignAttempts;

    public abstract void initialize() throws AldaRexException;

    public abstract void verify() throws AldaRexException;

    public abstract List<ArkX509Certificate> listCertificates() throws AldaRexException;

    /**
     * Signs the digest with the private key of the certificate and returns the PKCS#1 signature.
     */
    public abstract byte[] signPKCS1InSession(ArkX509Certificate certificate, byte[] digest) throws AldaRexException;

    public abstract byte[] cipherDecrypt(X509Certificate x509Certificate, byte[] data) throws AldaRexException;

    /**
     * Returns the DER DigestInfo (RFC 8017, 9.2) of the digest, the block a card pads and signs
     * for PKCS#1 v1.5. The hash algorithm follows from the digest length: 20 SHA-1, 28 SHA-224,
     * 32 SHA-256, 48 SHA-384, 64 SHA-512.
     */
    protected byte[] buildASN1ForDataToBeSigned(byte[] digest) throws AldaRexException {
        ASN1ObjectIdentifier algorithm;
        switch (digest == null ? 0 : digest.length) {
            case 20:
                algorithm = OIWObjectIdentifiers.idSHA1;
                break;
            case 28:
                algorithm = NISTObjectIdentifiers.id_sha224;
                break;
            case 32:
                algorithm = NISTObjectIdentifiers.id_sha256;
                break;
            case 48:
                algorithm = NISTObjectIdentifiers.id_sha384;
                break;
            case 64:
                algorithm = NISTObjectIdentifiers.id_sha512;
                break;
            default:
                throw new AldaRexException("No digest algorithm has a digest of " + (digest == null ? 0 : digest.length) + " bytes");
        }
        try {
            return new DigestInfo(new AlgorithmIdentifier(algorithm, DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new AldaRexException("Cannot encode the DigestInfo", e);
        }
    }
}
