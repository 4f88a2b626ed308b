// Stand-in: the mobile signature gateway that the library's mobile operators post to (the address
// MobileSignatureManager's GatewayConfiguration holds). Behind it stand the operators' signature
// services and the subscribers' SIM cards: a CA of its own and, for every phone number it is given,
// a key pair and a certificate made when it starts; it signs digests with those keys.
package standin.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wire format (as MobileOperator.postGatewayRequest and the operators speak it), one address,
 * POST application/x-www-form-urlencoded, always HTTP 200:
 * <ul>
 * <li>action=get-profile, operator, cellphoneNumber →
 * {"success":true,"data":{"serialNumber":"&lt;decimal&gt;","issuerCertDER":"&lt;base64 DER of the CA&gt;",
 * "certificateDigestSha256":"&lt;base64 SHA-256 of the subscriber's certificate DER&gt;"}}</li>
 * <li>action=sign-pkcs1, operator, cellphoneNumber, dataToBeDisplayed, digestBase64 →
 * {"success":true,"data":{"certificateBase64":"&lt;base64 DER&gt;","signatureBase64":"&lt;base64 PKCS#1 v1.5 of the DigestInfo&gt;"}}</li>
 * <li>an unknown number, action or a bad digest → {"success":false,"data":{"errorCode":n,"errorText":".."}}</li>
 * </ul>
 */
public class MobileSignatureGateway extends LocalHttpService {

    /**
     * A qualified certificate policy (one of those ArkX509Certificate.isQualified knows).
     */
    private static final String QUALIFIED_POLICY = "2.16.792.1.2.1.1.5.7.1.1";

    private static class Subscriber {
        private final KeyPair keyPair;
        private final byte[] certificate;
        private final BigInteger serialNumber;

        Subscriber(KeyPair keyPair, byte[] certificate, BigInteger serialNumber) {
            this.keyPair = keyPair;
            this.certificate = certificate;
            this.serialNumber = serialNumber;
        }
    }

    private final Set<String> knownNumbers = new LinkedHashSet<>();
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] caCertificate;

    /**
     * @param knownNumbers the subscribers' phone numbers, written as the operators send them or
     *                     without the leading 0 ("05321234567", "532 123 45 67")
     */
    public MobileSignatureGateway(Collection<String> knownNumbers) {
        super("mobile signature gateway");
        for (String number : knownNumbers) {
            this.knownNumbers.add(normalize(number));
        }
    }

    public MobileSignatureGateway(String... knownNumbers) {
        this(Arrays.asList(knownNumbers));
    }

    /**
     * Makes the CA and every subscriber's key pair and certificate, then starts answering.
     */
    @Override
    public void start() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            KeyPair ca = generator.generateKeyPair();
            X500Name caName = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.C, "TR")
                    .addRDN(BCStyle.O, "Mobile Signature Gateway Stand-in")
                    .addRDN(BCStyle.CN, "Stand-in Mobile Signature CA").build();
            X509v3CertificateBuilder caBuilder = builder(caName, caName, new BigInteger(63, random).add(BigInteger.ONE), ca.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            caCertificate = caBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();

            subscribers.clear();
            for (String number : knownNumbers) {
                KeyPair keyPair = generator.generateKeyPair();
                BigInteger serialNumber = new BigInteger(63, random).add(BigInteger.ONE);
                X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                        .addRDN(BCStyle.C, "TR")
                        .addRDN(BCStyle.TELEPHONE_NUMBER, number)
                        .addRDN(BCStyle.CN, "Mobile Subscriber " + number).build();
                X509v3CertificateBuilder certBuilder = builder(caName, subject, serialNumber, keyPair.getPublic())
                        .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                        .addExtension(Extension.certificatePolicies, false,
                                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(QUALIFIED_POLICY))));
                byte[] certificate = certBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
                subscribers.put(number, new Subscriber(keyPair, certificate, serialNumber));
            }
        } catch (Exception e) {
            throw new IOException("Cannot make the stand-in certificates", e);
        }
        super.start();
        log("started at " + getGatewayAddress() + " for " + subscribers.keySet());
    }

    @Override
    protected void addHandlers(HttpServer server) {
        addHandler(server, "/gateway", this::answer);
    }

    /**
     * The value for GatewayConfiguration.setGatewayAddress.
     */
    public String getGatewayAddress() {
        return getBaseUrl() + "/gateway";
    }

    /**
     * DER of the stand-in CA's certificate (after start).
     */
    public byte[] getCaCertificate() {
        return caCertificate.clone();
    }

    /**
     * DER of the subscriber's certificate, or null for an unknown number.
     */
    public byte[] getCertificate(String number) {
        Subscriber subscriber = subscribers.get(normalize(number));
        return subscriber == null ? null : subscriber.certificate.clone();
    }

    /**
     * The operators' form: a "0" in front when missing, then digits and dots only.
     */
    private static String normalize(String number) {
        String normalized = number.startsWith("0") ? number : "0" + number;
        return normalized.replaceAll("[^\\d.]", "");
    }

    private X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, BigInteger serialNumber, PublicKey key) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, serialNumber, new Date(now - 24L * 3600 * 1000),
                new Date(now + 365L * 24 * 3600 * 1000), subject, key);
    }

    private void answer(HttpExchange exchange) throws Exception {
        Map<String, String> form = readParameters(exchange);
        String action = form.get("action");
        String operator = form.get("operator");
        String number = form.get("cellphoneNumber");
        log("action=" + action + ", operator=" + operator + ", cellphoneNumber=" + number);
        Subscriber subscriber = number == null ? null : subscribers.get(normalize(number));

        if (!"get-profile".equals(action) && !"sign-pkcs1".equals(action)) {
            failure(exchange, 1, "Unknown action: " + action);
        } else if (subscriber == null) {
            failure(exchange, 2, "Unknown subscriber: " + number);
        } else if ("get-profile".equals(action)) {
            byte[] certificateDigest = MessageDigest.getInstance("SHA-256").digest(subscriber.certificate);
            log("  profile: certificate serial " + subscriber.serialNumber);
            success(exchange, "{\"serialNumber\":" + json(subscriber.serialNumber.toString())
                    + ",\"issuerCertDER\":" + json(base64(caCertificate))
                    + ",\"certificateDigestSha256\":" + json(base64(certificateDigest)) + "}");
        } else {
            log("  shown on the phone: " + form.get("dataToBeDisplayed"));
            byte[] digest;
            try {
                digest = Base64.getDecoder().decode(form.getOrDefault("digestBase64", ""));
            } catch (IllegalArgumentException e) {
                digest = new byte[0];
            }
            ASN1ObjectIdentifier algorithm = digestAlgorithm(digest.length);
            if (algorithm == null) {
                failure(exchange, 3, "Bad digest: " + digest.length + " bytes");
                return;
            }
            byte[] signature = sign(subscriber.keyPair.getPrivate(), algorithm, digest);
            log("  signed a " + digest.length + "-byte digest: " + signature.length + "-byte signature");
            success(exchange, "{\"certificateBase64\":" + json(base64(subscriber.certificate))
                    + ",\"signatureBase64\":" + json(base64(signature)) + "}");
        }
    }

    /**
     * The digest algorithm by the digest's length, or null.
     */
    private static ASN1ObjectIdentifier digestAlgorithm(int length) {
        switch (length) {
            case 20: return OIWObjectIdentifiers.idSHA1;
            case 28: return NISTObjectIdentifiers.id_sha224;
            case 32: return NISTObjectIdentifiers.id_sha256;
            case 48: return NISTObjectIdentifiers.id_sha384;
            case 64: return NISTObjectIdentifiers.id_sha512;
            default: return null;
        }
    }

    /**
     * PKCS#1 v1.5 (block type 1) over DER DigestInfo(algorithm, digest).
     */
    private static byte[] sign(PrivateKey key, ASN1ObjectIdentifier algorithm, byte[] digest) throws Exception {
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(algorithm, DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER);
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(key);
        rsa.update(digestInfo);
        return rsa.sign();
    }

    private void success(HttpExchange exchange, String data) throws IOException {
        replyJson(exchange, "{\"success\":true,\"data\":" + data + "}");
    }

    private void failure(HttpExchange exchange, int code, String text) throws IOException {
        log("  answers success:false, " + code + ": " + text);
        replyJson(exchange, "{\"success\":false,\"data\":{\"errorCode\":" + code + ",\"errorText\":" + json(text) + "}}");
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
