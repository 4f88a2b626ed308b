// Stand-in: the signing service whose initialize, finalize and callback addresses the app gets in
// its enabizeimza:// link. It offers the files of a folder as the documents of one transaction and
// checks every signature sent back with the certificate the app sent at initialize.
package standin.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x509.DigestInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Wire format (as InitializeUrlTask and FinalizeUrlTask speak it):
 * <ul>
 * <li>POST /api/initialize, form transactionUUID, certificateHex (DER of the signer's certificate)
 * → {"responseCode":0,"data":[{"UUID":..,"title":..,"digestBase64":..},..]}</li>
 * <li>POST /api/finalize, form transactionUUID, signatureHex, UUID → {"responseCode":0}</li>
 * <li>any error → {"responseCode":n,"responseMessage":".."} (HTTP 200)</li>
 * <li>GET /callback?transactionUUID=.. → a short text page</li>
 * </ul>
 */
public class SigningService extends LocalHttpService {

    /**
     * One document of the folder.
     */
    public static class Document {
        private final String uuid;
        private final String title;
        private final byte[] digest;

        Document(String uuid, String title, byte[] digest) {
            this.uuid = uuid;
            this.title = title;
            this.digest = digest;
        }

        public String getUuid() {
            return uuid;
        }

        public String getTitle() {
            return title;
        }

        public byte[] getDigest() {
            return digest.clone();
        }
    }

    /**
     * What the service made of one finalize request of a known document.
     */
    public static class Result {
        private final String documentUuid;
        private final String title;
        private final boolean verified;
        private final String reason;

        Result(String documentUuid, String title, boolean verified, String reason) {
            this.documentUuid = documentUuid;
            this.title = title;
            this.verified = verified;
            this.reason = reason;
        }

        public String getDocumentUuid() {
            return documentUuid;
        }

        public String getTitle() {
            return title;
        }

        public boolean isVerified() {
            return verified;
        }

        /**
         * "verified", or why the signature was refused.
         */
        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return title + " (" + documentUuid + "): " + reason;
        }
    }

    private final File documentsFolder;
    private final String transactionUUID;
    private final Map<String, Document> documents = new LinkedHashMap<>();
    private final List<Result> results = Collections.synchronizedList(new ArrayList<>());
    private volatile X509Certificate certificate;
    private volatile int callbackCalls;

    public SigningService(File documentsFolder, String transactionUUID) {
        super("signing service");
        this.documentsFolder = documentsFolder;
        this.transactionUUID = transactionUUID;
    }

    /**
     * Reads the folder (every regular file, by name) and starts answering.
     */
    @Override
    public void start() throws IOException {
        File[] files = documentsFolder.listFiles(File::isFile);
        if (files == null) {
            throw new IOException("Not a readable folder: " + documentsFolder);
        }
        Arrays.sort(files);
        documents.clear();
        for (File file : files) {
            Document document = new Document(UUID.randomUUID().toString(), file.getName(), sha256(Files.readAllBytes(file.toPath())));
            documents.put(document.getUuid(), document);
        }
        super.start();
        log("started at " + getBaseUrl() + " for transaction " + transactionUUID + " with " + documents.size() + " document(s) of " + documentsFolder);
    }

    @Override
    protected void addHandlers(HttpServer server) {
        addHandler(server, "/api/initialize", this::initialize);
        addHandler(server, "/api/finalize", this::finalizeSigning);
        addHandler(server, "/callback", this::callback);
    }

    public String getInitializeUrl() {
        return getBaseUrl() + "/api/initialize";
    }

    public String getFinalizeUrl() {
        return getBaseUrl() + "/api/finalize";
    }

    public String getCallbackUrl() {
        return getBaseUrl() + "/callback?transactionUUID=" + transactionUUID;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    public List<Document> getDocuments() {
        return new ArrayList<>(documents.values());
    }

    /**
     * The certificate sent at the last accepted initialize, or null.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * One result a finalize request of a known document, in the order received.
     */
    public List<Result> getResults() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    public int getVerifiedCount() {
        int count = 0;
        for (Result result : getResults()) {
            if (result.isVerified()) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many times the callback address was fetched over HTTP (the app opens it with an intent,
     * so under Robolectric this stays 0).
     */
    public int getCallbackCalls() {
        return callbackCalls;
    }

    private void initialize(HttpExchange exchange) throws IOException {
        Map<String, String> form = readParameters(exchange);
        String id = form.get("transactionUUID");
        String certificateHex = form.get("certificateHex");
        log("initialize: transactionUUID=" + id + ", certificateHex " + (certificateHex == null ? "missing" : (certificateHex.length() / 2) + " bytes"));
        if (!transactionUUID.equals(id)) {
            error(exchange, 1, "İşlem bulunamadı: " + id);
            return;
        }
        if (certificateHex == null || certificateHex.isEmpty()) {
            error(exchange, 2, "İmzalayıcı sertifikası gönderilmemiş");
            return;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(fromHex(certificateHex)));
        } catch (Exception e) {
            error(exchange, 2, "İmzalayıcı sertifikası okunamadı");
            return;
        }
        log("  certificate of " + certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, Collections.singletonMap("2.5.4.5", "SERIALNUMBER")) + ", serial " + certificate.getSerialNumber());

        StringBuilder data = new StringBuilder();
        for (Document document : documents.values()) {
            if (data.length() > 0) {
                data.append(',');
            }
            String digestBase64 = Base64.getEncoder().encodeToString(document.digest);
            data.append("{\"UUID\":").append(json(document.uuid))
                    .append(",\"title\":").append(json(document.title))
                    .append(",\"digestBase64\":").append(json(digestBase64)).append('}');
            log("  offers " + document.title + " (" + document.uuid + "), SHA-256 " + digestBase64);
        }
        replyJson(exchange, "{\"responseCode\":0,\"responseMessage\":\"\",\"data\":[" + data + "]}");
    }

    private void finalizeSigning(HttpExchange exchange) throws IOException {
        Map<String, String> form = readParameters(exchange);
        String id = form.get("transactionUUID");
        String uuid = form.get("UUID");
        String signatureHex = form.get("signatureHex");
        log("finalize: transactionUUID=" + id + ", UUID=" + uuid + ", signatureHex " + (signatureHex == null ? "missing" : (signatureHex.length() / 2) + " bytes"));
        if (!transactionUUID.equals(id)) {
            error(exchange, 1, "İşlem bulunamadı: " + id);
            return;
        }
        X509Certificate signer = certificate;
        if (signer == null) {
            error(exchange, 2, "İşlem başlatılmamış");
            return;
        }
        Document document = uuid == null ? null : documents.get(uuid);
        if (document == null) {
            error(exchange, 3, "Belge bulunamadı: " + uuid);
            return;
        }
        String reason = check(signer, document.digest, signatureHex);
        boolean verified = reason == null;
        results.add(new Result(document.uuid, document.title, verified, verified ? "verified" : reason));
        log("  signature of " + document.title + ": " + (verified ? "VERIFIED" : "NOT VERIFIED (" + reason + ")"));
        if (verified) {
            replyJson(exchange, "{\"responseCode\":0,\"responseMessage\":\"\"}");
        } else {
            error(exchange, 4, "İmza doğrulanamadı: " + document.title);
        }
    }

    private void callback(HttpExchange exchange) throws IOException {
        callbackCalls++;
        log("callback: " + exchange.getRequestURI());
        reply(exchange, 200, "text/plain", "İmza işlemi tamamlandı.");
    }

    /**
     * Null when the signature is PKCS#1 v1.5 of DigestInfo(SHA-256, digest) under the
     * certificate's key, else why not.
     */
    private static String check(X509Certificate signer, byte[] digest, String signatureHex) {
        if (signatureHex == null || signatureHex.isEmpty()) {
            return "no signature";
        }
        byte[] recovered;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, signer.getPublicKey());
            recovered = rsa.doFinal(fromHex(signatureHex));
        } catch (Exception e) {
            return "not an RSA PKCS#1 v1.5 signature of this certificate's key (" + e.getMessage() + ")";
        }
        DigestInfo info;
        try {
            info = DigestInfo.getInstance(recovered);
        } catch (Exception e) {
            return "the signed block is not a DigestInfo";
        }
        if (!NISTObjectIdentifiers.id_sha256.equals(info.getAlgorithmId().getAlgorithm())) {
            return "the DigestInfo names " + info.getAlgorithmId().getAlgorithm() + ", not SHA-256";
        }
        if (!MessageDigest.isEqual(digest, info.getDigest())) {
            return "the signed digest is not the document's";
        }
        return null;
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        log("  answers error " + code + ": " + message);
        replyJson(exchange, "{\"responseCode\":" + code + ",\"responseMessage\":" + json(message) + "}");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex digits in either case; spaces are skipped.
     */
    private static byte[] fromHex(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
