/*
 * Builds fresh RSA certificates with the Spongy Castle builder and checks what ArkX509Certificate
 * reads from them. certificate() gives each test its own key pair, a fixed issuer, subject and
 * serial, one policy OID and an optional key-usage extension. The tests feed either DER bytes or
 * X509Certificate objects into ArkX509Certificate. They check names, serial, the qualified flag,
 * the digest algorithm id, key-usage bits, and that names and extensions can be parsed again from
 * their own bytes.
 */
package com.quarivik.aldarex.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quarivik.aldarex.exceptions.AldaRexException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ArkX509CertificateTest {

    /**
     * Defaults to a SHA256withRSA signature and no key-usage extension.
     */
    private static X509Certificate certificate(String policyOid) throws Exception {
        return certificate(policyOid, "SHA256withRSA", 0);
    }

    private static X509Certificate certificate(String policyOid, String algorithm, int keyUsage) throws Exception {
        // Each call makes a new key pair; the same private key signs the certificate and its
        // public key goes in as the subject key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The validity runs from one day before now to one day after (86400000 ms = 24 h), so the
        // certificate is valid whenever the test runs.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test Kök Sertifika Hizmet Sağlayıcısı, O=Test SM, C=TR"), BigInteger.valueOf(4711),
                new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name("CN=Ayşe Yılmaz, SERIALNUMBER=12345678901, C=TR"), keys.getPublic());
        // Writes a non-critical policies extension holding only the given OID; isQualified is
        // judged from this OID in the tests below.
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
        // A keyUsage of 0 leaves the extension out entirely rather than adding an empty one.
        if (keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        // The signer is built on an explicit BouncyCastleProvider instance, and the converter
        // turns the signed holder into a JCA X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder(algorithm).setProvider(new BouncyCastleProvider()).build(keys.getPrivate())));
    }

    @Test
    public void readsNamesAndAQualifiedPolicy() throws Exception {
        // Uses the byte-array constructor; the other tests pass the X509Certificate directly.
        ArkX509Certificate certificate = new ArkX509Certificate(certificate("2.16.792.1.2.1.1.5.7.1.1").getEncoded());
        assertEquals("Ayşe Yılmaz", certificate.getSubjectDN().getCommonName());
        assertEquals("12345678901", certificate.getSubjectDN().getSerialNumber());
        assertEquals("Test Kök Sertifika Hizmet Sağlayıcısı", certificate.getIssuerDN().getCommonName());
        assertEquals(BigInteger.valueOf(4711), certificate.getSerialNumber());
        // This OID makes the certificate qualified, while the plain 1.2.3.4.5 in the next test
        // does not.
        assertTrue(certificate.isQualified());
    }

    @Test
    public void aPlainPolicyIsNotQualified() throws Exception {
        assertFalse(new ArkX509Certificate(certificate("1.2.3.4.5")).isQualified());
    }

    @Test
    public void takesSha224WithRsaAndRefusesPss() throws Exception {
        // getDigestAlgorithmID gives 3 for a SHA224withRSA signature, while an RSA-PSS (MGF1)
        // signature makes the constructor itself throw.
        assertEquals(3, new ArkX509Certificate(certificate("1.2.3.4.5", "SHA224withRSA", 0)).getDigestAlgorithmID());
        assertThrows(AldaRexException.class, () -> new ArkX509Certificate(certificate("1.2.3.4.5", "SHA256withRSAandMGF1", 0)));
    }

    @Test
    public void readsKeyUsageBitsInDerOrder() throws Exception {
        // KeyUsage constants are bit masks, so OR-ing them sets three usages in one extension.
        Object usage = new ArkX509Certificate(certificate("1.2.3.4.5", "SHA256withRSA",
                KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.decipherOnly)).getV3Extensions().getKeyUsage();
        // The parsed usage object is read through its private boolean fields by reflection, so the
        // field names used here, including the lowercase "crlSign", must match it.
        for (String bit : new String[]{"keyCertSign", "crlSign", "decipherOnly"}) {
            assertTrue(bit, ReflectionHelpers.<Boolean>getField(usage, bit));
        }
        // decipherOnly is bit 8 of the key-usage bit string, so it lies in a second byte.
        // encipherOnly (bit 7) staying false beside it shows the bits were not shifted while
        // reading.
        for (String bit : new String[]{"digitalSignature", "nonRepudiation", "encipherOnly"}) {
            assertFalse(bit, ReflectionHelpers.<Boolean>getField(usage, bit));
        }
    }

    @Test
    public void decodesNamesAndExtensionsFromTheirBytesAndSerializesNames() throws Exception {
        ArkX509Certificate certificate = new ArkX509Certificate(certificate("1.2.3.4.5"));
        // The principal's DER encoding of the subject name is parsed directly by
        // ArkCertificateX500Name, without going through the certificate.
        byte[] subject = certificate.asX509Certificate().getSubjectX500Principal().getEncoded();
        assertEquals("Ayşe Yılmaz", new ArkCertificateX500Name(subject).getCommonName());
        // getData returns the raw extension bytes, which a new ArkX509v3Extensions must parse back
        // to the same policy OID.
        byte[] extensions = certificate.getV3Extensions().getData();
        assertEquals("1.2.3.4.5", new ArkX509v3Extensions(extensions).getCertificatePolicies().get(0).getOid());
        // writeObject throws NotSerializableException if the name object is not serializable,
        // which is the only failure this line can raise.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(certificate.getSubjectDN());
    }
}
