/*
 * Stands in for an ISO/IEC 7816-4 e-signature smart card (T=1): a file tree, SELECT, READ BINARY,
 * READ RECORD, VERIFY, MSE:SET, PSO: COMPUTE DIGITAL SIGNATURE and GET RESPONSE, with an RSA 2048
 * key pair and an X.509 certificate made when it is created.
 *
 * Files: MF 3F00 / e-signature DF 3D00 (3D01 on a TCKK card) with the certificate EF 2F10, the
 * key list EF 0001 (SFI 1, one record) and the signing key 81. A TCKK card also has DF KDU 3D10
 * (the DF TCKKHandler looks for) with the identity certificate EF 2F01 and its own key 81.
 * The PIN is reference 81 (also 01 on a TCKK card), 3 tries: a wrong PIN answers 63Cx with the
 * tries left, then 6983. A signature needs a VERIFY right before it; selecting another DF clears
 * the PIN status and the security environment. Data longer than Ne (or with no Le) comes as the
 * first Ne bytes and 61xx, the rest through GET RESPONSE.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.asn1.x509.PolicyQualifierId;
import org.spongycastle.asn1.x509.PolicyQualifierInfo;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.UserNotice;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class EsignatureCard {

    /** A policy that ArkX509Certificate.isQualified() counts as qualified. */
    private static final String QUALIFIED_POLICY = "2.16.792.1.2.1.1.5.7.1.1";
    private static final int PIN_TRIES = 3;
    private static final int KEY_REFERENCE = 0x81;

    private static KeyPair caKeys;
    private static final X500Name CA_NAME = new X500NameBuilder(BCStyle.INSTANCE)
            .addRDN(BCStyle.C, "TR").addRDN(BCStyle.O, "Stand-in Certification Authority")
            .addRDN(BCStyle.CN, "Stand-in Qualified Electronic Certificate CA").build();

    private final byte[] atr;
    private final X509Certificate certificate;
    private final byte[] pin;
    private final boolean tckk;
    private final CardFile mf = new CardFile(0x3F00, null);

    private int triesLeft = PIN_TRIES;
    private CardFile currentDf = mf;
    private CardFile currentEf;
    private boolean pinVerified;
    private PrivateKey environmentKey;
    private byte[] pending = new byte[0];

    public EsignatureCard(String holderName, String tcNumber, String pin, boolean tckk) {
        this.pin = pin.getBytes(StandardCharsets.US_ASCII);
        this.tckk = tckk;
        // TS 3B, T0: TD1 and 5 historical bytes, TD1: T=1 with TD2, TD2: TA3 IFSC 254, TB3 BWI 4 CWI 5,
        // historical: compact TLV card capabilities (selection by file id, SFI, record number;
        // extended Lc/Le), TCK
        byte[] a = {0x3B, (byte) 0x85, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x80, 0x73, 0x16, 0x21, 0x40, 0};
        for (int i = 1; i < a.length - 1; i++) {
            a[a.length - 1] ^= a[i];
        }
        this.atr = a;
        try {
            // Each card makes fresh RSA key pairs, and its certificates are signed by a CA key
            // pair made once per JVM. They chain to no real certification authority, even though
            // the signature certificate carries the qualified policy.
            KeyPair keys = newKeyPair();
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "TR")
                    .addRDN(BCStyle.SERIALNUMBER, tcNumber).addRDN(BCStyle.CN, holderName).build();
            X509v3CertificateBuilder builder = certificateBuilder(subject, keys);
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
            builder.addExtension(Extension.certificatePolicies, false,
                    policy(QUALIFIED_POLICY, "Stand-in qualified electronic certificate"));
            this.certificate = sign(builder);
            mf.add(esignatureDf(tckk ? 0x3D01 : 0x3D00, 0x2F10, certificate, keys));
            if (tckk) {
                // the identity (authentication) certificate of DF KDU: not qualified
                KeyPair idKeys = newKeyPair();
                X509v3CertificateBuilder id = certificateBuilder(subject, idKeys);
                JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
                id.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
                id.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
                id.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
                id.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(idKeys.getPublic()));
                id.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caKeys().getPublic()));
                id.addExtension(Extension.certificatePolicies, false, policy("2.5.29.32.0",
                        "Stand-in identity card authentication certificate, not for qualified electronic signatures"));
                mf.add(esignatureDf(0x3D10, 0x2F01, sign(id), idKeys));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make the card's keys and certificates", e);
        }
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Takes a command APDU (short or extended lengths), answers response data + SW1 SW2. */
    public synchronized byte[] transmit(byte[] apdu) {
        byte[] rest = pending;
        pending = new byte[0];
        int n = apdu == null ? 0 : apdu.length;
        if (n < 4) {
            return status(0x6700);
        }
        int lc = 0;
        int ne = 0;
        int off = 5;
        if (n == 5) {
            ne = u8(apdu, 4) == 0 ? 256 : u8(apdu, 4);
        } else if (n > 5 && u8(apdu, 4) != 0) {
            lc = u8(apdu, 4);
            if (n == 6 + lc) {
                ne = u8(apdu, n - 1) == 0 ? 256 : u8(apdu, n - 1);
            } else if (n != 5 + lc) {
                return status(0x6700);
            }
        } else if (n == 7) {
            ne = u16(apdu, 5) == 0 ? 65536 : u16(apdu, 5);
        } else if (n > 7) {
            lc = u16(apdu, 5);
            off = 7;
            if (lc != 0 && n == 9 + lc) {
                ne = u16(apdu, n - 2) == 0 ? 65536 : u16(apdu, n - 2);
            } else if (lc == 0 || n != 7 + lc) {
                return status(0x6700);
            }
        } else if (n != 4) {
            return status(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, off, off + lc);
        int p1 = u8(apdu, 2);
        int p2 = u8(apdu, 3);
        try {
            if (apdu[0] != 0) {
                throw new CardStatus(0x6E00);
            }
            switch (u8(apdu, 1)) {
                case 0xA4:
                    return answer(select(p1, p2, data), ne);
                case 0xB0:
                    return answer(readBinary(p1, p2, ne), ne);
                case 0xB2:
                    return answer(readRecord(p1, p2), ne);
                case 0x20:
                    return answer(verify(p1, p2, data), ne);
                case 0x22:
                    return answer(manageSecurityEnvironment(p1, p2, data), ne);
                case 0x2A:
                    return answer(computeDigitalSignature(p1, p2, data), ne);
                case 0xC0:
                    // P1 and P2 are not checked here, though ISO/IEC 7816-4 gives GET RESPONSE
                    // P1-P2 00 00. The leftover data is emptied at the start of every command, so
                    // only a GET RESPONSE sent right after the 61xx answer gets the rest.
                    if (rest.length == 0) {
                        throw new CardStatus(0x6985);
                    }
                    return answer(rest, ne);
                default:
                    throw new CardStatus(0x6D00);
            }
        } catch (CardStatus e) {
            return status(e.sw);
        }
    }

    private byte[] select(int p1, int p2, byte[] data) throws CardStatus {
        if (p2 != 0x00 && p2 != 0x04 && p2 != 0x0C) {
            throw new CardStatus(0x6A86);
        }
        if (data.length != 2) {
            throw new CardStatus(0x6A87);
        }
        int fid = u16(data, 0);
        CardFile file;
        if (p1 == 0x00) {
            // MF, or a file among the current DF, its children, its parent and the parent's children
            file = fid == 0x3F00 ? mf : currentDf.child(fid, null);
            if (file == null && currentDf.fid == fid) {
                file = currentDf;
            }
            if (file == null && currentDf.parent != null) {
                file = currentDf.parent.fid == fid ? currentDf.parent : currentDf.parent.child(fid, null);
            }
        } else if (p1 == 0x01 || p1 == 0x02) {
            file = currentDf.child(fid, p1 == 0x01);
        } else {
            throw new CardStatus(0x6A86);
        }
        if (file == null) {
            throw new CardStatus(0x6A82);
        }
        if (file.isDf()) {
            if (file != currentDf) {
                pinVerified = false;
                environmentKey = null;
            }
            currentDf = file;
            currentEf = null;
        } else {
            if (file.parent != currentDf) {
                pinVerified = false;
                environmentKey = null;
            }
            currentDf = file.parent;
            currentEf = file;
        }
        if (p2 == 0x0C) {
            return new byte[0];
        }
        // FCP (or FCI holding the same data objects): file size 80 first, so it is at bytes 4-5
        ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        if (!file.isDf()) {
            int size = file.content != null ? file.content.length : file.records.get(0).length * file.records.size();
            fcp.writeBytes(new byte[]{(byte) 0x80, 2, (byte) (size >> 8), (byte) size});
        }
        fcp.writeBytes(new byte[]{(byte) 0x82, 1, (byte) (file.isDf() ? 0x38 : file.content != null ? 0x01 : 0x02)});
        fcp.writeBytes(new byte[]{(byte) 0x83, 2, (byte) (file.fid >> 8), (byte) file.fid});
        if (file.sfi != 0) {
            fcp.writeBytes(new byte[]{(byte) 0x88, 1, (byte) (file.sfi << 3)});
        }
        fcp.writeBytes(new byte[]{(byte) 0x8A, 1, 0x05});
        return tlv(p2 == 0x04 ? 0x62 : 0x6F, fcp.toByteArray());
    }

    private byte[] readBinary(int p1, int p2, int ne) throws CardStatus {
        if ((p1 & 0x80) != 0) {
            throw new CardStatus(0x6A86);
        }
        if (currentEf == null || currentEf.content == null) {
            throw new CardStatus(0x6986);
        }
        int offset = (p1 << 8) | p2;
        if (offset >= currentEf.content.length) {
            throw new CardStatus(0x6B00);
        }
        return Arrays.copyOfRange(currentEf.content, offset, Math.min(currentEf.content.length, offset + ne));
    }

    private byte[] readRecord(int p1, int p2) throws CardStatus {
        if ((p2 & 0x07) != 0x04) {
            // Only reading the record numbered in P1 (P2 low bits 100) is handled. The first,
            // last, next, previous and all-records modes that ISO/IEC 7816-4 defines for READ
            // RECORD answer 6A86 here.
            throw new CardStatus(0x6A86);
        }
        CardFile file = currentEf;
        if (p2 >> 3 != 0) {
            file = null;
            for (CardFile child : currentDf.children) {
                if (child.sfi == p2 >> 3) {
                    file = child;
                }
            }
            if (file == null) {
                throw new CardStatus(0x6A82);
            }
        }
        if (file == null || file.records == null) {
            throw new CardStatus(0x6981);
        }
        currentEf = file;
        if (p1 < 1 || p1 > file.records.size()) {
            throw new CardStatus(0x6A83);
        }
        return file.records.get(p1 - 1);
    }

    private byte[] verify(int p1, int p2, byte[] data) throws CardStatus {
        if (p1 != 0 || (p2 != 0x81 && !(tckk && p2 == 0x01))) {
            throw new CardStatus(0x6A88);
        }
        if (data.length == 0) {
            throw new CardStatus(pinVerified ? 0x9000 : 0x63C0 | triesLeft);
        }
        if (triesLeft == 0) {
            throw new CardStatus(0x6983);
        }
        if (!Arrays.equals(data, pin)) {
            triesLeft--;
            pinVerified = false;
            throw new CardStatus(0x63C0 | triesLeft);
        }
        triesLeft = PIN_TRIES;
        pinVerified = true;
        return new byte[0];
    }

    private byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) throws CardStatus {
        // SET for computation, digital signature template: 84 01 <private key reference>
        if (p1 != 0x41 || p2 != 0xB6) {
            throw new CardStatus(0x6A86);
        }
        // The data must be exactly one 84 private key reference; an algorithm reference (80) or
        // any other data object alongside it answers 6A80 here, unlike ISO/IEC 7816-4, which
        // allows more data objects in this template.
        if (data.length != 3 || u8(data, 0) != 0x84 || data[1] != 1) {
            throw new CardStatus(0x6A80);
        }
        KeyPair keys = currentDf.keys.get(u8(data, 2));
        if (keys == null) {
            throw new CardStatus(0x6A88);
        }
        environmentKey = keys.getPrivate();
        return new byte[0];
    }

    private byte[] computeDigitalSignature(int p1, int p2, byte[] data) throws CardStatus {
        if (p1 != 0x9E || p2 != 0x9A) {
            throw new CardStatus(0x6A86);
        }
        if (environmentKey == null) {
            throw new CardStatus(0x6985);
        }
        if (!pinVerified) {
            throw new CardStatus(0x6982);
        }
        pinVerified = false;
        try {
            // PKCS#1 v1.5 block type 1 over the DigestInfo the host sends
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(environmentKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new CardStatus(0x6A80);
        }
    }

    /** Data within Ne with 9000, else the first Ne bytes with 61xx and the rest kept for GET RESPONSE. */
    private byte[] answer(byte[] data, int ne) {
        if (data.length <= ne) {
            return concat(data, 0x9000);
        }
        pending = Arrays.copyOfRange(data, ne, data.length);
        return concat(Arrays.copyOf(data, ne), 0x6100 | (Math.min(pending.length, 256) & 0xFF));
    }

    private static CardFile esignatureDf(int fid, int certificateFid, X509Certificate certificate, KeyPair keys)
            throws Exception {
        CardFile df = new CardFile(fid, null);
        CardFile ef = new CardFile(certificateFid, certificate.getEncoded());
        df.add(ef);
        df.keys.put(KEY_REFERENCE, keys);
        // key list record: A0 L <count> 81 <4 x count> {reference, size / 256 bits, type (1F private, 0F public), 00}...
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (Map.Entry<Integer, KeyPair> key : df.keys.entrySet()) {
            int size = ((RSAKey) key.getValue().getPublic()).getModulus().bitLength() / 256;
            entries.writeBytes(new byte[]{(byte) (key.getKey() & 0x7F), (byte) size, 0x0F, 0});
            entries.writeBytes(new byte[]{(byte) (int) key.getKey(), (byte) size, 0x1F, 0});
        }
        byte[] list = entries.toByteArray();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{(byte) 0xA0, (byte) (3 + list.length), (byte) (list.length / 4), (byte) 0x81, (byte) list.length});
        record.writeBytes(list);
        CardFile keyList = new CardFile(0x0001, null);
        keyList.records = new ArrayList<>();
        keyList.records.add(record.toByteArray());
        keyList.sfi = 1;
        df.add(keyList);
        return df;
    }

    private static synchronized KeyPair caKeys() throws Exception {
        if (caKeys == null) {
            caKeys = newKeyPair();
        }
        return caKeys;
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509v3CertificateBuilder certificateBuilder(X500Name subject, KeyPair keys) throws Exception {
        caKeys();
        long now = System.currentTimeMillis();
        return new X509v3CertificateBuilder(CA_NAME, new BigInteger(64, new SecureRandom()),
                new Date(now - 24L * 3600 * 1000), new Date(now + 365L * 24 * 3600 * 1000), subject,
                SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
    }

    /** A certificatePolicies value: one policy with a user notice. */
    private static CertificatePolicies policy(String oid, String notice) {
        return new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(oid),
                new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, notice)))));
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys().getPrivate())));
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] out = new byte[value.length + 2];
        out[0] = (byte) tag;
        out[1] = (byte) value.length;
        System.arraycopy(value, 0, out, 2, value.length);
        return out;
    }

    private static byte[] concat(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }

    private static byte[] status(int sw) {
        return concat(new byte[0], sw);
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    /** A status word that ends a command. */
    private static final class CardStatus extends Exception {
        final int sw;

        CardStatus(int sw) {
            super(null, null, false, false);
            this.sw = sw;
        }
    }

    /** An MF/DF (children, keys by reference), a transparent EF (content) or a record EF (records). */
    private static final class CardFile {
        final int fid;
        final byte[] content;
        List<byte[]> records;
        int sfi;
        CardFile parent;
        final List<CardFile> children = new ArrayList<>();
        final Map<Integer, KeyPair> keys = new LinkedHashMap<>();

        CardFile(int fid, byte[] content) {
            this.fid = fid;
            this.content = content;
        }

        boolean isDf() {
            return content == null && records == null;
        }

        void add(CardFile child) {
            child.parent = this;
            children.add(child);
        }

        /** The child with this id, only a DF or only an EF when df is given. */
        CardFile child(int id, Boolean df) {
            for (CardFile child : children) {
                if (child.fid == id && (df == null || child.isDf() == df)) {
                    return child;
                }
            }
            return null;
        }
    }
}
