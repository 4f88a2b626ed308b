/*
 * Runs the three mobile operators against a gateway server started inside the test and registered
 * through MobileSignatureManager. The first test checks that each operator reads the certificate
 * profile and returns a PKCS#1 signature that verifies with the gateway's certificate. The second
 * checks that a short number is refused with InvalidCellPhoneNumberException before any network
 * call. The third checks that an unknown number or a stopped gateway ends in the library's
 * retrieve and sign exceptions. useGateway must run before any device calls out, since devices
 * take the address from the manager's configuration.
 */
package com.quarivik.aldarex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarivik.aldarex.android.devices.MobileSigningDevice;
import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.exceptions.CannotRetrieveResponseFromAldaRexMobileGatewayException;
import com.quarivik.aldarex.exceptions.CannotSignViaAldaRexMobileGatewayException;
import com.quarivik.aldarex.exceptions.InvalidCellPhoneNumberException;
import com.quarivik.aldarex.mobile.operators.AvealMobileOperator;
import com.quarivik.aldarex.mobile.operators.MobileOperator;
import com.quarivik.aldarex.mobile.operators.TurkcellMobileOperator;
import com.quarivik.aldarex.mobile.operators.VodafoneMobileOperator;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import standin.service.MobileSignatureGateway;

@RunWith(RobolectricTestRunner.class)
public class MobileSignatureTest {

    /**
     * The only number the gateway is constructed to serve; the third test uses another number to
     * provoke a refusal.
     */
    private static final String PHONE = "05321234567";
    private static final String TEXT = "Bu belgeyi mobil imzamla onaylıyorum.";

    /**
     * Each test loops over this array, so every assertion holds for each operator separately.
     */
    private static MobileOperator[] operators() {
        return new MobileOperator[] {TurkcellMobileOperator.newInstance(), AvealMobileOperator.newInstance(),
                VodafoneMobileOperator.newInstance()};
    }

    /**
     * Sets the number on the operator before wrapping it, since the device signs for whatever
     * number its operator holds.
     */
    private static MobileSigningDevice device(MobileOperator operator, String phone) throws Exception {
        operator.setCellPhoneNumber(phone);
        MobileSigningDevice device = new MobileSigningDevice(operator);
        device.setMessageToShow(TEXT);
        return device;
    }

    /**
     * Configures the shared manager, so the address set here applies to every device made
     * afterwards in the same test.
     */
    private static void useGateway(String address) {
        GatewayConfiguration configuration = new GatewayConfiguration();
        configuration.setGatewayAddress(address);
        MobileSignatureManager.getInstance().configure(configuration);
    }

    /**
     * SHA-256 is used both for the expected certificate digest and for the hash handed to the
     * device to sign.
     */
    private static byte[] digest(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    @Test
    public void everyOperatorReadsTheProfileAndSignsThroughTheGateway() throws Exception {
        MobileSignatureGateway gateway = new MobileSignatureGateway(PHONE);
        gateway.start();
        try {
            useGateway(gateway.getGatewayAddress());
            X509Certificate expected = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(gateway.getCertificate(PHONE)));
            for (MobileOperator operator : operators()) {
                // The number is given with spaces and without the leading 0. Since the gateway
                // only knows PHONE ("05321234567"), a profile comes back only if the operator
                // turns this form into that same number.
                MobileSigningDevice device = device(operator, "532 123 45 67");

                MobileCertProfile profile = device.getCertificateInfo();
                assertEquals(expected.getSerialNumber(), profile.getSerialNumber());
                assertArrayEquals(gateway.getCaCertificate(), profile.getIssuerCertDER());
                // The profile carries a SHA-256 digest of the certificate's DER bytes, which must
                // equal the digest computed locally.
                assertArrayEquals(digest(expected.getEncoded()), profile.getCertificateDigestSha256());

                byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
                // The device receives the 32-byte hash, not the text. SHA256withRSA below hashes
                // the raw text itself, so verification succeeds only if the returned signature is
                // a PKCS#1 signature over that same hash.
                ResponseSignDataPKCS1 response = device.signPKCS1InSession(digest(text));
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(response.getCertificate()));
                assertEquals(expected, certificate);
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(text);
                // The message names the operator class, so a failure shows which operator's
                // signature did not verify.
                assertTrue(operator.getClass().getSimpleName(), verifier.verify(response.getSignature()));
            }
        } finally {
            // Stops the gateway even when an assertion fails, so its port does not stay bound for
            // the next test.
            gateway.stop();
        }
    }

    @Test
    public void aShortNumberIsRefusedBeforeAnyCall() throws Exception {
        // No gateway at this address: a call would end in a gateway exception instead.
        useGateway("http://127.0.0.1:1/gateway");
        for (MobileOperator operator : operators()) {
            // "532 123 45" has only eight digits, so it is refused before the unreachable gateway
            // is ever contacted.
            MobileSigningDevice device = device(operator, "532 123 45");
            try {
                device.getCertificateInfo();
                fail(operator.getClass().getSimpleName() + " asked for a short number's profile");
            } catch (InvalidCellPhoneNumberException expected) {
            }
            try {
                device.signPKCS1InSession(new byte[32]);
                fail(operator.getClass().getSimpleName() + " signed for a short number");
            } catch (InvalidCellPhoneNumberException expected) {
            }
        }
    }

    @Test
    public void anUnknownNumberOrAnUnreachableGatewayEndsInTheLibrarysExceptions() throws Exception {
        MobileSignatureGateway gateway = new MobileSignatureGateway(PHONE);
        gateway.start();
        try {
            useGateway(gateway.getGatewayAddress());
            // This number differs from PHONE, so the running gateway has no profile or key for it.
            assertGatewayRefuses("05419876543");
        } finally {
            gateway.stop();
        }
        // The stopped gateway's port no longer answers.
        assertGatewayRefuses(PHONE);
    }

    /**
     * Checks every operator: fetching the profile must raise the retrieve exception and signing
     * must raise the sign exception, each for the same number.
     */
    private static void assertGatewayRefuses(String phone) throws Exception {
        for (MobileOperator operator : operators()) {
            MobileSigningDevice device = device(operator, phone);
            try {
                device.getCertificateInfo();
                fail(operator.getClass().getSimpleName() + " returned a profile");
            } catch (CannotRetrieveResponseFromAldaRexMobileGatewayException expected) {
            }
            try {
                device.signPKCS1InSession(new byte[32]);
                fail(operator.getClass().getSimpleName() + " returned a signature");
            } catch (CannotSignViaAldaRexMobileGatewayException expected) {
            }
        }
    }
}
