package com.quarivik.aldarex.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ArkX509CertificateTest {

    private static X509Certificate certificate(String policyOid) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test Kök Sertifika Hizmet Sağlayıcısı, O=Test SM, C=TR"), BigInteger.valueOf(4711),
                new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name("CN=Ayşe Yılmaz, SERIALNUMBER=12345678901, C=TR"), keys.getPublic());
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    public void readsNamesAndAQualifiedPolicy() throws Exception {
        ArkX509Certificate certificate = new ArkX509Certificate(certificate("2.16.792.1.2.1.1.5.7.1.1").getEncoded());
        assertEquals("Ayşe Yılmaz", certificate.getSubjectDN().getCommonName());
        assertEquals("12345678901", certificate.getSubjectDN().getSerialNumber());
        assertEquals("Test Kök Sertifika Hizmet Sağlayıcısı", certificate.getIssuerDN().getCommonName());
        assertEquals(BigInteger.valueOf(4711), certificate.getSerialNumber());
        assertTrue(certificate.isQualified());
    }

    @Test
    public void aPlainPolicyIsNotQualified() throws Exception {
        assertFalse(new ArkX509Certificate(certificate("1.2.3.4.5")).isQualified());
    }
}
