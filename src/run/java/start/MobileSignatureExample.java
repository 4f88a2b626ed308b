/*
 * Starts a local signature gateway that knows the listed phone numbers, configures the signature
 * manager singleton with the gateway's address, and builds a signing device for the chosen
 * operator and phone. Through that device it fetches the certificate profile and has the phone
 * sign the SHA-256 digest of the text. It then checks the result two ways: the returned
 * certificate is hashed and compared with the profile's digest, and the signature is verified over
 * the text with SHA256withRSA. Library exceptions are printed rather than thrown, and the gateway
 * is stopped on every path after it starts.
 */
package start;

import com.quarivik.aldarex.android.devices.MobileSigningDevice;
import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.mobile.GatewayConfiguration;
import com.quarivik.aldarex.mobile.MobileSignatureManager;
import com.quarivik.aldarex.mobile.operators.AvealMobileOperator;
import com.quarivik.aldarex.mobile.operators.MobileOperator;
import com.quarivik.aldarex.mobile.operators.TurkcellMobileOperator;
import com.quarivik.aldarex.mobile.operators.VodafoneMobileOperator;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import standin.service.MobileSignatureGateway;

/**
 * Mobile signature: asks the gateway stand-in for the subscriber's certificate profile, signs the
 * SHA-256 of a text on the phone and checks the signature with the certificate that came back.
 */
class MobileSignatureExample {

    static void run() throws Exception {
        String operatorName = LibraryExample.setting("example.operator");
        String phone = LibraryExample.setting("example.phone", "05321234567");
        String text = LibraryExample.setting("example.text", "Bu metni mobil imzamla onaylıyorum.");
        // Defaults to the signer's own phone, so the gateway knows that subscriber unless a list
        // is given.
        String knownPhones = LibraryExample.setting("example.knownPhones", phone);

        MobileOperator operator = operator(operatorName);
        System.out.println("== Mobile signature: operator " + operatorName + ", phone " + phone);
        // Returns before the gateway starts, so there is nothing to stop.
        if (operator == null) {
            System.out.println("Unknown operator: " + operatorName + " (turkcell, aveal or vodafone)");
            return;
        }

        // The regex also eats spaces around each comma: "0532 , 0533" gives ["0532", "0533"].
        // Spaces at the very start or end of the whole string are kept.
        MobileSignatureGateway gateway = new MobileSignatureGateway(Arrays.asList(knownPhones.split("\\s*,\\s*")));
        gateway.start();
        try {
            GatewayConfiguration configuration = new GatewayConfiguration();
            configuration.setGatewayAddress(gateway.getGatewayAddress());
            // Configures the process-wide manager before any operator or device call. The setting
            // stays in place after this run ends.
            MobileSignatureManager.getInstance().configure(configuration);

            operator.setCellPhoneNumber(phone);
            MobileSigningDevice device = new MobileSigningDevice(operator);
            device.setMessageToShow(text);

            MobileCertProfile profile = device.getCertificateInfo();
            System.out.println("Certificate serial number: " + profile.getSerialNumber());
            System.out.println("Issuer: " + certificate(profile.getIssuerCertDER()).getSubjectX500Principal().getName());
            System.out.println("Certificate digest (SHA-256): " + hex(profile.getCertificateDigestSha256()));

            // Only this digest goes to the phone. The verifier below is fed the raw text and
            // hashes it again, so it reports true only when the phone signed this same SHA-256
            // value.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            System.out.println("Text: " + text);
            System.out.println("Digest (SHA-256): " + hex(digest));
            ResponseSignDataPKCS1 response = device.signPKCS1InSession(digest);

            X509Certificate certificate = certificate(response.getCertificate());
            System.out.println("Signer: " + certificate.getSubjectX500Principal().getName());
            // Compares the profile's digest with a fresh SHA-256 of the certificate bytes that
            // came back with the signature.
            System.out.println("Certificate matches the profile's digest: " + Arrays.equals(profile.getCertificateDigestSha256(),
                    MessageDigest.getInstance("SHA-256").digest(response.getCertificate())));
            System.out.println("Signature: " + hex(response.getSignature()));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            System.out.println("Signature verifies with the returned certificate: " + verifier.verify(response.getSignature()));
        } catch (AldaRexException e) {
            // The class is printed with its full name, so it also shows which package threw it.
            System.out.println("Library exception: " + e.getClass().getName() + ": " + e.getMessage());
            if (e.getCause() != null) {
                System.out.println("  cause: " + e.getCause());
            }
        } finally {
            gateway.stop();
        }
    }

    /**
     * Matches without regard to case, so "Vodafone" works. Any other name gives null, which run
     * reports before starting anything.
     */
    private static MobileOperator operator(String name) {
        switch (name.toLowerCase()) {
            case "turkcell": return TurkcellMobileOperator.newInstance();
            case "aveal": return AvealMobileOperator.newInstance();
            case "vodafone": return VodafoneMobileOperator.newInstance();
            default: return null;
        }
    }

    /**
     * Parses DER-encoded bytes into an X.509 certificate and throws if they are not a valid
     * certificate.
     */
    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static String hex(byte[] bytes) {
        // Drops any spaces from the library's hex text, so digests print as one unbroken run.
        return OctetString.getHexString(bytes, "UTF-8").replace(" ", "");
    }
}
