/*
 * Produces a detached CAdES-BES signature over a content digest computed elsewhere and writes it
 * as DER to a stream. sign first checks the task, then plugs three callbacks into the Spongy
 * Castle CMS generator. A digest provider returns the task's digest instead of hashing content, an
 * attribute generator builds the signed attributes from that digest, and a content signer hashes
 * the DER attributes and has the device sign the hash. Device errors raised inside the generator
 * come back wrapped and are unwrapped to AldaRexException.
 */
package com.quarivik.aldarex.handlers;

import android.util.Log;

import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.tasks.CAdESSigningTask;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.IssuerSerial;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSAbsentContent;
import org.spongycastle.cms.CMSAttributeTableGenerator;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.RuntimeOperatorException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

/**
 * Builds a detached CAdES-BES signature (a CMS SignedData without the content) over a content
 * digest the caller has already computed. The signing device signs the digest of the signed
 * attributes with the private key of the task's certificate, so it must hold an RSA key
 * (signPKCS1InSession gives PKCS#1 v1.5 signatures).
 */
public class CAdESBuilder {

    /**
     * Writes the DER-encoded ContentInfo of the SignedData to signatureStream.
     */
    public void sign(final ArkSigningDevice signingDevice, final CAdESSigningTask signingTask, OutputStream signatureStream) throws AldaRexException {
        // Both checks run before the try block, so these rejections are thrown without the log
        // line that the catch blocks write.
        if (signingTask.isContentAttached()) {
            throw new AldaRexException("The task holds the content digest only, so the content cannot be attached");
        }
        if (!CAdESSigningTask.SIGNATURE_TYPE_BES.equals(signingTask.getSignatureType())) {
            throw new AldaRexException("Unsupported signature type " + signingTask.getSignatureType());
        }
        try {
            // This instance serves twice: here it gives the expected digest length, and in
            // getSignature it hashes the signed attributes. digest() resets it after use. An
            // unknown algorithm name makes getInstance throw, and the generic catch wraps that.
            final MessageDigest attributesDigest = MessageDigest.getInstance(signingTask.getDigestAlgorithm());
            final byte[] contentDigest = signingTask.getContentDigest();
            // With the default SHA-256 the content digest must be exactly 32 bytes, so a null or
            // 20-byte array is refused here.
            if (contentDigest == null || contentDigest.length != attributesDigest.getDigestLength()) {
                throw new AldaRexException("The content digest is not a " + signingTask.getDigestAlgorithm() + " digest");
            }
            // The device signs with signPKCS1InSession, so a certificate with any other key type
            // is refused before anything is built.
            if (!"RSA".equals(signingTask.getSigningCertificate().asX509Certificate().getPublicKey().getAlgorithm())) {
                throw new AldaRexException("Only RSA signing certificates are supported");
            }
            final X509CertificateHolder certificate = new X509CertificateHolder(signingTask.getSigningCertificate().getEncoded());
            // The name is made by dropping hyphens: "SHA-256" becomes "SHA256withRSA". The digest
            // identifier is then derived from this signature identifier, so the two agree.
            final AlgorithmIdentifier signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(signingTask.getDigestAlgorithm().replace("-", "") + "withRSA");
            final AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithm);

            // The signature is made on the device over the digest of the DER signed attributes.
            ContentSigner deviceSigner = new ContentSigner() {
                // Collects the DER-encoded signed attributes that the generator writes. It is
                // never reset, so one deviceSigner makes one signature.
                private final ByteArrayOutputStream signedAttributes = new ByteArrayOutputStream();

                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return signatureAlgorithm;
                }

                @Override
                public OutputStream getOutputStream() {
                    return signedAttributes;
                }

                @Override
                public byte[] getSignature() {
                    try {
                        // Only the hash of the collected attributes goes to the device.
                        // getSignature cannot throw AldaRexException, so it is wrapped in
                        // RuntimeOperatorException, and the cause loop in the outer catch recovers
                        // it.
                        return signingDevice.signPKCS1InSession(signingTask.getSigningCertificate(), attributesDigest.digest(signedAttributes.toByteArray()));
                    } catch (AldaRexException e) {
                        throw new RuntimeOperatorException("The signing device cannot sign", e);
                    }
                }
            };

            // Hands the given content digest to the generator in place of hashing the (absent)
            // content.
            DigestCalculatorProvider contentDigestProvider = new DigestCalculatorProvider() {
                @Override
                public DigestCalculator get(AlgorithmIdentifier algorithm) throws OperatorCreationException {
                    // The generator asks for the calculator of the signer's digest algorithm. Any
                    // other algorithm would label the precomputed digest wrongly, so it is
                    // refused.
                    if (!digestAlgorithm.getAlgorithm().equals(algorithm.getAlgorithm())) {
                        throw new OperatorCreationException("The content digest is not a " + algorithm.getAlgorithm() + " digest");
                    }
                    return new DigestCalculator() {
                        @Override
                        public AlgorithmIdentifier getAlgorithmIdentifier() {
                            return digestAlgorithm;
                        }

                        @Override
                        public OutputStream getOutputStream() {
                            // The content is absent, so anything written here is thrown away. Each
                            // call returns a fresh stream.
                            return new ByteArrayOutputStream();
                        }

                        @Override
                        public byte[] getDigest() {
                            // This precomputed value reaches the attribute generator as the DIGEST
                            // parameter and ends up in message-digest.
                            return contentDigest;
                        }
                    };
                }
            };

            // content-type, message-digest, signing-certificate-v2 (SHA-256 of the certificate
            // with its issuer and serial) and, if asked for, signing-time.
            CMSAttributeTableGenerator signedAttributes = new CMSAttributeTableGenerator() {
                @Override
                public AttributeTable getAttributes(Map parameters) {
                    // The generator fills the map: CONTENT_TYPE holds the content type OID, and
                    // DIGEST holds the bytes from the calculator above.
                    ASN1EncodableVector attributes = new ASN1EncodableVector();
                    attributes.add(attribute(CMSAttributes.contentType, (ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE)));
                    attributes.add(attribute(CMSAttributes.messageDigest, new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST))));
                    IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(certificate.getIssuer())), certificate.getSerialNumber());
                    // ESSCertIDv2 with no explicit hash algorithm implies SHA-256. That is why the
                    // certificate's SHA-256 digest is used here, not the task's digest algorithm.
                    ESSCertIDv2 certId = new ESSCertIDv2(signingTask.getSigningCertificate().getCertificateDigestSha256(), issuerSerial);
                    attributes.add(attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(new ESSCertIDv2[]{certId})));
                    if (signingTask.isAddSigningTime()) {
                        attributes.add(attribute(CMSAttributes.signingTime, new Time(new Date())));
                    }
                    return new AttributeTable(attributes);
                }
            };

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The certificate fixes the signer identifier. The custom attribute generator replaces
            // the default signed attributes.
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(contentDigestProvider)
                    .setSignedAttributeGenerator(signedAttributes)
                    .build(deviceSigner, certificate));
            generator.addCertificate(certificate);
            // false leaves the content out of the SignedData, which makes the signature detached.
            CMSSignedData signedData = generator.generate(new CMSAbsentContent(), false);
            // A failing write throws IOException, which the generic catch wraps.
            signatureStream.write(signedData.toASN1Structure().getEncoded(ASN1Encoding.DER));
        }
        catch(AldaRexException e) {
            Log.e("AldaRex - CAdESBuilder", "Cannot create CAdES signature");
            throw e;
        }
        catch(Exception e) {
            Log.e("AldaRex - CAdESBuilder", "Cannot create CAdES signature");
            // A device failure inside the generator comes back wrapped: hand on its own exception.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof AldaRexException) {
                    throw (AldaRexException) cause;
                }
            }
            // Anything else, such as an unknown algorithm or an encoding error, becomes a generic
            // AldaRexException with the original as its cause.
            throw new AldaRexException("Cannot create CAdES signature", e);
        }
    }

    /**
     * An attribute holds its values in a DER SET, which here always has one element.
     */
    private static Attribute attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
        return new Attribute(type, new DERSet(value));
    }
}
