/*
 * Decodes the extensions block of an X.509 v3 certificate with SpongyCastle. Each extension's OID
 * and DER bytes go, in order, into extensions, and five OIDs are decoded further into subject and
 * authority key identifiers, certificate policies, QC statements and key usage. Both non-empty
 * constructors lead to parse(), which unwraps the tagged object, walks its inner SEQUENCE and
 * sends each entry to a private helper chosen by OID. Each helper fills its field through a setter
 * and logs errors instead of throwing, so a field may stay unset or only partly filled.
 */
package com.quarivik.aldarex.certs;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERBMPString;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROctetStringParser;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSequenceParser;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.DERUniversalString;
import org.spongycastle.asn1.DERVisibleString;

public class ArkX509v3Extensions {
    /**
     * Tagged object whose inner object is the SEQUENCE of extensions; when it is set before
     * parse(), it is used as is and data is not decoded.
     */
    private ASN1Object asn1;
    /**
     * DER bytes of the extensions block; parse() decodes them only while asn1 is still null.
     */
    private byte[] data;
    /**
     * One entry per extension in encounter order, including extensions that no helper decodes.
     */
    private List<ArkX509v3Extension> extensions;

    /**
     * Leaves every decoded field null and extensions empty, because nothing is parsed.
     */
    public ArkX509v3Extensions() {
        setExtensions(new ArrayList<ArkX509v3Extension>());
    }

    public ArkX509v3Extensions(ASN1Object asn1) {
        setExtensions(new ArrayList<ArkX509v3Extension>());
        // asn1 is set before parse() so that parse() uses it directly instead of decoding data
        // again.
        setAsn1(asn1);
        try {
            // getEncoded can throw, and the catch then skips parse(), leaving extensions empty
            // while asn1 is still set.
            setData(asn1.getEncoded());
            parse();
        } catch (Exception e) {
            Log.e(getLogTag(), "Cannot parse X509 v3 extension");
        }
    }

    public ArkX509v3Extensions(byte[] data) {
        setExtensions(new ArrayList<ArkX509v3Extension>());
        setData(data);
        // asn1 is still null here, so parse() decodes data itself; parse() logs any failure, so
        // this constructor does not throw.
        parse();
    }

    /**
     * Hands on the content bytes of the KeyUsage BIT STRING. If no OCTET STRING is found, keyUsage
     * stays unchanged.
     */
    private void parseKeyUsage(DERSequence derSequence) {
        DEROctetString derKeyUsage = null;

        try {
            // Starts at index 1 to skip the OID and takes the first OCTET STRING, which passes
            // over an optional critical BOOLEAN: for [OID, BOOLEAN, OCTET STRING] the loop skips
            // index 1 and stops at index 2.
            for (int ei = 1; ei < derSequence.size(); ei++) {
                ASN1Encodable derEncKeyUsage = derSequence.getObjectAt(ei);
                if (derEncKeyUsage instanceof DEROctetString) {
                    derKeyUsage = (DEROctetString) derEncKeyUsage;
                    break;
                }
            }

            if (derKeyUsage != null) {
                byte[] encKeyUsage = derKeyUsage.getOctets();
                ASN1StreamParser derKeyUsageStreamParser = new ASN1StreamParser(encKeyUsage);
                // The extension value must hold a DER BIT STRING; any other type fails the cast,
                // is logged below and leaves keyUsage as it was.
                DERBitString derBitString = (DERBitString) derKeyUsageStreamParser.readObject();
                // The content bytes in DER order, pad bits cleared: bit 0 is the top bit of byte 0.
                byte[] data = derBitString.getBytes();
                setKeyUsage(new ArkX509CertificateKeyUsage(data));
            }
        } catch (Exception e) {
            Log.e(getLogTag(), "Cannot parse key usage", e);
        }
    }

    private void parseSubjectKeyIdentifier(DERSequence derSequence) {
        DEROctetString derEncodedDigest = null;

        // Same scan as in parseKeyUsage: the first OCTET STRING after the OID.
        for (int i = 1; i < derSequence.size(); i++) {
            ASN1Encodable derDataObject = derSequence.getObjectAt(i);
            if (derDataObject instanceof DEROctetString) {
                derEncodedDigest = (DEROctetString) derDataObject;
                break;
            }
        }

        if (derEncodedDigest != null) {
            try {
                byte[] encodedDigest = derEncodedDigest.getOctets();
                ASN1StreamParser parser = new ASN1StreamParser(encodedDigest);
                // readObject can return parser objects or primitives, so each branch turns what it
                // gets into a DEROctetString and stores its content octets; a value of any other
                // type leaves subjectKeyIdentifier unchanged.
                ASN1Encodable decodedValue = parser.readObject();

                if (decodedValue instanceof DERSequenceParser) {
                    DERSequenceParser sequenceParser = (DERSequenceParser) decodedValue;
                    DEROctetString os = (DEROctetString) sequenceParser.toASN1Primitive();
                    byte[] subjectKeyIdentifier = os.getOctets();
                    setSubjectKeyIdentifier(subjectKeyIdentifier);
                } else if (decodedValue instanceof DEROctetStringParser) {
                    DEROctetStringParser sequenceParser = (DEROctetStringParser) decodedValue;
                    DEROctetString os = (DEROctetString) sequenceParser.toASN1Primitive();
                    byte[] subjectKeyIdentifier = os.getOctets();
                    setSubjectKeyIdentifier(subjectKeyIdentifier);
                } else if (decodedValue instanceof DEROctetString) {
                    DEROctetString encodedString = (DEROctetString) decodedValue;
                    byte[] subjectKeyIdentifier = encodedString.getOctets();
                    setSubjectKeyIdentifier(subjectKeyIdentifier);
                }
            } catch (Exception e) {
                Log.e(getLogTag(), "Cannot parse ASN.1", e);
            }
        }
    }

    private void parseAuthorityKeyIdentifier(DERSequence derSequence) {
        DEROctetString derEncoded = null;

        // Same scan for the first OCTET STRING after the OID.
        for (int i = 1; i < derSequence.size(); i++) {
            ASN1Encodable derDataObject = derSequence.getObjectAt(i);
            if (derDataObject instanceof DEROctetString) {
                derEncoded = (DEROctetString) derDataObject;
                break;
            }
        }

        if (derEncoded != null) {
            try {
                byte[] encodedIdentifier = derEncoded.getOctets();
                ASN1StreamParser parser = new ASN1StreamParser(encodedIdentifier);
                DERSequenceParser sequenceParser = (DERSequenceParser) parser.readObject();
                DERSequence sequence = (DERSequence) sequenceParser.toASN1Primitive();
                // Only element 0 of the inner SEQUENCE is read, as the tagged key identifier;
                // later fields of the sequence are ignored.
                DERTaggedObject tagged = (DERTaggedObject) sequence.getObjectAt(0);
                // Re-encoding the tagged object gives a tag byte, then a length byte, then the
                // content.
                byte[] encTagged = tagged.toASN1Primitive().getEncoded();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Dropping two bytes leaves just the content as long as the length fits in one
                // byte, that is, under 128 content bytes; a 20-byte identifier encodes as 22
                // bytes, so offset 2 and length 20 copy exactly the identifier.
                baos.write(encTagged, 2, encTagged.length - 2);
                byte[] identifier = baos.toByteArray();
                setAuthorityKeyIdentifier(identifier);
            } catch (Exception e) {
                Log.e(getLogTag(), "Cannot parse authority key identifier", e);
            }
        }
    }

    private void parseCertificatePolicies(DERSequence derSequence) {
        DEROctetString derEncoded = null;

        // Same scan for the first OCTET STRING after the OID.
        for (int i = 1; i < derSequence.size(); i++) {
            ASN1Encodable derDataObject = derSequence.getObjectAt(i);
            if (derDataObject instanceof DEROctetString) {
                derEncoded = (DEROctetString) derDataObject;
                break;
            }
        }

        if (derEncoded != null) {
            DERSequence policiesSequence = null;
            try {
                byte[] encodedData = derEncoded.getOctets();
                ASN1StreamParser parser = new ASN1StreamParser(encodedData);
                DERSequenceParser sequenceParser = (DERSequenceParser) parser.readObject();
                policiesSequence = (DERSequence) sequenceParser.toASN1Primitive();
            } catch (Exception e) {
                Log.e(getLogTag(), "Cannot parse certificate policy data");
            }

            // The list is replaced, not appended to, so each call starts from an empty list of
            // policies.
            setCertificatePolicies(new ArrayList<ArkX509CertificatePolicy>());

            // Each element becomes one ArkX509CertificatePolicy, which is added even when its
            // qualifiers fail to decode.
            for (int pi = 0; pi < policiesSequence.size(); pi++) {
                ArkX509CertificatePolicy cp = new ArkX509CertificatePolicy();
                DERSequence derPolicySequence = (DERSequence) policiesSequence.getObjectAt(pi);

                try {
                    // Keeps the policy's own DER encoding; a failure is only logged, and the OID
                    // and qualifiers are still read.
                    cp.setData(derPolicySequence.getEncoded());
                } catch (Exception e) {
                    Log.e(getLogTag(), "Cannot set certificate policy data");
                }

                // First object in the sequence is an OID
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) derPolicySequence.getObjectAt(0);
                cp.setOid(oid.getId());

                // Second object is a qualifier sequence
                try {
                    // A policy without qualifiers has no element 1, so getObjectAt throws; the
                    // catch below handles it and the policy keeps only its OID.
                    DERSequence qualSequence = (DERSequence) derPolicySequence.getObjectAt(1);

                    for (int qi = 0; qi < qualSequence.size(); qi++) {
                        DERSequence derQualifier = (DERSequence) qualSequence.getObjectAt(qi);
                        ASN1ObjectIdentifier qualifierOid = (ASN1ObjectIdentifier) derQualifier.getObjectAt(0);

                        // Only two qualifier OIDs are read, and text is stored only when the value
                        // is one of four string types; any other type leaves the text unset, and a
                        // later qualifier with the same OID overwrites earlier text.
                        switch (qualifierOid.getId()) {
                            case "1.3.6.1.5.5.7.2.1":
                                ASN1Encodable encData = derQualifier.getObjectAt(1);
                                if (encData instanceof DERUTF8String) cp.setCpsText(((DERUTF8String) encData).getString());
                                else if (encData instanceof DERIA5String) cp.setCpsText(((DERIA5String) encData).getString());
                                else if (encData instanceof DERVisibleString) cp.setCpsText(((DERVisibleString) encData).getString());
                                else if (encData instanceof DERBMPString) cp.setCpsText(((DERBMPString) encData).getString());
                                break;
                            case "1.3.6.1.5.5.7.2.2":
                                encData = derQualifier.getObjectAt(1);
                                if (encData instanceof DERUTF8String) cp.setUnoticeText(((DERUTF8String) encData).getString());
                                else if (encData instanceof DERIA5String) cp.setUnoticeText(((DERIA5String) encData).getString());
                                else if (encData instanceof DERVisibleString) cp.setUnoticeText(((DERVisibleString) encData).getString());
                                else if (encData instanceof DERBMPString) cp.setUnoticeText(((DERBMPString) encData).getString());
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(getLogTag(), "Cannot parse certificate policies");
                }

                getCertificatePolicies().add(cp);
            }
        }
    }

    private void parseQcStatements(DERSequence derSequence) {
        DEROctetString derEncoded = null;

        // Same scan for the first OCTET STRING after the OID.
        for (int i = 1; i < derSequence.size(); i++) {
            ASN1Encodable derDataObject = derSequence.getObjectAt(i);
            if (derDataObject instanceof DEROctetString) {
                derEncoded = (DEROctetString) derDataObject;
                break;
            }
        }

        if (derEncoded != null) {
            try {
                byte[] encodedData = derEncoded.getOctets();
                ASN1StreamParser parser = new ASN1StreamParser(encodedData);
                DERSequenceParser sequenceParser = (DERSequenceParser) parser.readObject();
                DERSequence qcStatementSequence = (DERSequence) sequenceParser.toASN1Primitive();
                // A new holder is made on each call; if a statement throws, the catch keeps the
                // holder with whatever earlier statements set.
                setQcStatements(new X509QCStatements());

                // Get QC statement sequences
                for (int ci = 0; ci < qcStatementSequence.size(); ci++) {
                    DERSequence qcSequence = (DERSequence) qcStatementSequence.getObjectAt(ci);
                    ASN1ObjectIdentifier qcSequenceOid = (ASN1ObjectIdentifier) qcSequence.getObjectAt(0);
                    // Statement OIDs not listed below fall to default and are ignored.
                    switch (qcSequenceOid.getId()) {
                        case "0.4.0.1862.1.1":
                            // The OID's presence alone sets the flag; any statement info after it
                            // is not read.
                            getQcStatements().setEtsiQcsCompliance(true);
                            break;
                        case "0.4.0.1862.1.2":
                            // The holder exists before its fields are read, so a malformed
                            // sequence can leave currency null and amount and exponent 0.
                            getQcStatements().setQcsLimitValue(new X509_ETSI_QcsLimitValue());
                            // The value sequence is read by position: currency at 0, amount at 1,
                            // exponent at 2.
                            DERSequence valueSequence = (DERSequence) qcSequence.getObjectAt(1);

                            ASN1Encodable objAt = valueSequence.getObjectAt(0);
                            if (objAt instanceof DERPrintableString) {
                                getQcStatements().getQcsLimitValue().setCurrency(((DERPrintableString) objAt).getString());
                            } else if (objAt instanceof ASN1Integer) {
                                ASN1Integer intObject = (ASN1Integer) objAt;
                                // A numeric currency is stored as its decimal string, so the
                                // integer 123 becomes "123".
                                String currency = new Integer(intObject.getPositiveValue().intValue()).toString();
                                getQcStatements().getQcsLimitValue().setCurrency(currency);
                            }

                            ASN1Integer intObject = (ASN1Integer) valueSequence.getObjectAt(1);
                            // intValue keeps only the low 32 bits of the BigInteger, so amounts
                            // beyond int range do not come through intact.
                            getQcStatements().getQcsLimitValue().setAmount(intObject.getPositiveValue().intValue());

                            intObject = (ASN1Integer) valueSequence.getObjectAt(2);
                            getQcStatements().getQcsLimitValue().setExponent(intObject.getPositiveValue().intValue());
                            // value is amount times ten to the exponent as a double; amount 5 with
                            // exponent 3 gives 5000.0.
                            getQcStatements().getQcsLimitValue().setValue(getQcStatements().getQcsLimitValue().getAmount() * Math.pow(10, getQcStatements().getQcsLimitValue().getExponent()));
                            break;
                        case "2.16.792.1.61.0.1.5070.1.1":
                            // The flag is set even when no text follows the OID.
                            getQcStatements().setCompliance5070(true);

                            // See whether we have a directory string after the OID
                            if (qcSequence.size() > 1) {
                                ASN1Encodable derDecoded = qcSequence.getObjectAt(1);
                                if (derDecoded instanceof DERUTF8String) {
                                    DERUTF8String string = (DERUTF8String) derDecoded;
                                    getQcStatements().setCompliance5070Text(string.getString());
                                } else if (derDecoded instanceof DERUniversalString) {
                                    DERUniversalString string = (DERUniversalString) derDecoded;
                                    getQcStatements().setCompliance5070Text(string.getString());
                                } else if (derDecoded instanceof DERIA5String) {
                                    DERIA5String string = (DERIA5String) derDecoded;
                                    getQcStatements().setCompliance5070Text(string.getString());
                                } else if (derDecoded instanceof DERPrintableString) {
                                    DERPrintableString string = (DERPrintableString) derDecoded;
                                    getQcStatements().setCompliance5070Text(string.getString());
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(getLogTag(), "Cannot parse QC statements", e);
            }
        }
    }

    public static String getLogTag() {
        return "ArkX509v3Extensions";
    }

    private void parse() {
        try {
            // When built from bytes, asn1 is decoded once here and kept, so getAsn1 afterwards
            // returns the decoded object.
            if (getAsn1() == null) {
                ASN1StreamParser parser = new ASN1StreamParser(getData());
                setAsn1(parser.readObject().toASN1Primitive());
            }
            // asn1 must be a tagged object wrapping a SEQUENCE; anything else fails the cast, is
            // logged, and leaves extensions empty.
            DERSequence taggedSequence = (DERSequence) ((ASN1TaggedObject) getAsn1()).getObject();

            for (int i = 0; i < taggedSequence.size(); i++) {
                DERSequence extensionSequence = (DERSequence) taggedSequence.getObjectAt(i);
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) extensionSequence.getObjectAt(0);
                // Each extension is recorded with its OID and full DER before dispatch, so
                // extensions also lists those whose helper fails.
                byte[] data = extensionSequence.getEncoded();
                ArkX509v3Extension extension = new ArkX509v3Extension(oid.getId(), data);
                getExtensions().add(extension);

                // An exception that a helper lets escape ends this loop at the catch below, so
                // later extensions are neither recorded nor decoded.
                switch (oid.getId()) {
                    case "2.5.29.14":
                        parseSubjectKeyIdentifier(extensionSequence);
                        break;
                    case "2.5.29.35":
                        parseAuthorityKeyIdentifier(extensionSequence);
                        break;
                    case "2.5.29.32":
                        parseCertificatePolicies(extensionSequence);
                        break;
                    case "1.3.6.1.5.5.7.1.3":
                        parseQcStatements(extensionSequence);
                        break;
                    case "2.5.29.15":
                        parseKeyUsage(extensionSequence);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(getLogTag(), "Cannot parse X509 certificate v3 extensions", e);
        }
    }

    public ASN1Object getAsn1() {
        return asn1;
    }

    public byte[] getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public List<ArkX509CertificatePolicy> getCertificatePolicies() {
        return certificatePolicies;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<ArkX509v3Extension> getExtensions() {
        return extensions;
    }

    public ArkX509CertificateKeyUsage getKeyUsage() {
        return keyUsage;
    }

    public X509QCStatements getQcStatements() {
        return qcStatements;
    }

    public byte[] getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    public void setAsn1(ASN1Object asn1) {
        this.asn1 = asn1;
    }

    public void setAuthorityKeyIdentifier(byte[] authorityKeyIdentifier) {
        this.authorityKeyIdentifier = authorityKeyIdentifier;
    }

    public void setCertificatePolicies(List<ArkX509CertificatePolicy> certificatePolicies) {
        this.certificatePolicies = certificatePolicies;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExtensions(List<ArkX509v3Extension> extensions) {
        this.extensions = extensions;
    }

    public void setKeyUsage(ArkX509CertificateKeyUsage keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void setQcStatements(X509QCStatements qcStatements) {
        this.qcStatements = qcStatements;
    }

    public void setSubjectKeyIdentifier(byte[] subjectKeyIdentifier) {
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    /**
     * Stays null until a policies extension is met; after that it holds a list, which may be
     * empty.
     */
    private List<ArkX509CertificatePolicy> certificatePolicies;
    /**
     * The key identifiers and keyUsage stay null unless their extension decodes; qcStatements is
     * set as soon as its outer SEQUENCE decodes.
     */
    private byte[] subjectKeyIdentifier;
    private byte[] authorityKeyIdentifier;
    private ArkX509CertificateKeyUsage keyUsage;
    private X509QCStatements qcStatements;
}
