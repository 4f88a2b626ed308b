package com.quarivik.aldarex.certs;

import android.util.Log;

import com.quarivik.aldarex.exceptions.AldaRexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1GeneralizedTime;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.DERSequenceParser;

/**
 * Represents an X.509 Certificate
 */
public class ArkX509Certificate implements Serializable {

	/*SubjectPublicKeyInfo ::= SEQUENCE {
	 * A certain algorithm identifier
	 * A subjectPublicKey field that contains a bit string
	 * 
	 * RSAPublicKey DEFINITIONS EXPLICIT TAGS ::=
	 * BEGIN
	 * 
	 * -- public-key OBJECT IDENTIFIER ::= { iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs-1(1) 1 }
	 * 
	 * RSAPublicKey ::= SEQUENCE {
         *          modulus                 INTEGER, -- n
         *          publicExponent  INTEGER  -- e }
         *
         * END 
         */
	
	
	/*TBSCertificate ::= SEQUENCE {
         *   version         [0]  EXPLICIT Version DEFAULT v1,
         *   serialNumber         CertificateSerialNumber,
         *   signature            AlgorithmIdentifier,
         *   issuer               Name,
         *   validity             Validity,
         *   subject              Name,
         *   subjectPublicKeyInfo SubjectPublicKeyInfo,
         *   issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
         *                        -- If present, version MUST be v2 or v3
         *   subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
         *                        -- If present, version MUST be v2 or v3
         *   extensions      [3]  EXPLICIT Extensions OPTIONAL
         *                        -- If present, version MUST be v3 --  }
    */
	
	private byte [] data;
	/**
	 * Whole Certificate SEQUENCE; parseCertificate reads the TBSCertificate at element 0.
	 */
	private ASN1Encodable asn1;
        /**
         * Filled lazily by getCertificateDigestSha256 and not recomputed when getEncoded refreshes
         * data.
         */
        protected byte [] certificateDigest;
	
	protected BigInteger serialNumber;
	private Date notBefore;
	private Date notAfter;
	private ArkCertificateX500Name issuerDN;
	private ArkCertificateX500Name subjectDN;

	/**
	 * Holds only the issuer name string in x509SubjectName; its other fields stay unset.
	 */
	private ArkX509Certificate issuerCert;

	private ArkX509v3Extensions v3Extensions;

	private int certificateType;

	protected byte [] publicKeyModulus;
        protected byte [] publicKeyExponent;
	
	private int signatureAlgorithmID;
	
        private int digestAlgorithmID;
	private String version;

	/**
	 * Set once at parse time: 1 when now lies strictly between notBefore and notAfter, otherwise
	 * 7.
	 */
	private int validityStatus;

        protected String x509SubjectName;
        protected X509Certificate x509Certificate;

	private boolean qualified;

	public ArkX509Certificate() {}
	
	/**
	 * Constructs a new ArkX509Certificate object containing the provided X509Certificate
	 * 
	 * @param x509Certificate
	 * @throws AldaRexException
	 */
	public ArkX509Certificate(X509Certificate x509Certificate) throws AldaRexException {
            // The certificate is re-encoded and walked again with the ASN.1 parser so both
            // constructors fill fields the same way.
            this.x509Certificate = x509Certificate;

            this.issuerCert = new ArkX509Certificate();
            issuerCert.setX509SubjectName(this.x509Certificate.getIssuerDN().getName());

            try {
                this.data = x509Certificate.getEncoded();
            } catch (Exception e) {
                Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
                throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
            }

            ASN1StreamParser asnParser = new ASN1StreamParser(this.data);

            try {
                // readObject yields a streaming parser; toASN1Primitive builds the full tree so
                // getObjectAt works. A non-SEQUENCE top level is reported as invalid data.
                ASN1Object asn1Object = ((DERSequenceParser) asnParser.readObject()).toASN1Primitive();
                this.asn1 = (ASN1Sequence) asn1Object;
            } catch (Exception e) {
                Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
                throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
            }

            // Parse the X.509 Certificate Data
            this.parseCertificate();
	}

	/**
	 * Constructs a new ArkX509Certificate containing the provided byte array data of the ASN.1 of certificate
	 *
	 * @param data
	 * @throws AldaRexException
	 */
	public ArkX509Certificate(byte[] data) throws AldaRexException {
		this.data = data;

		try {

			// The platform factory rejects malformed input before the ASN.1 walk, so
			// x509Certificate and asn1 describe the same bytes.
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                        this.x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(data));

                        this.issuerCert = new ArkX509Certificate();
                        issuerCert.setX509SubjectName(x509Certificate.getIssuerDN().getName());

		} catch (Exception e) {
			Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
			throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
		}

		ASN1StreamParser asnParser = new ASN1StreamParser(data);

		try {

			ASN1Object asn1Object = ((DERSequenceParser) asnParser.readObject()).toASN1Primitive();
			this.asn1 = (ASN1Sequence) asn1Object;
		} catch (Exception e) {
			Log.e("AldaRex - ArkX509Certificate", "The provided data is not a valid certificate ASN.1 data");
			throw new AldaRexException("The provided data is not a valid certificate ASN.1 data");
		}
	
		// Parse the X.509 Certificate Data
		this.parseCertificate();
	}
	
	/**
	 * Parses the values of the certificate
	 *
	 * @throws AldaRexException
	 */
	private void parseCertificate() throws AldaRexException {

                // Indices assume the explicit version [0] is present at index 0; without it every
                // later index would shift by one.
                ASN1Sequence derSequence = (ASN1Sequence) this.asn1;

		// Certificate TBSCerticiate/TBSCertList
		ASN1Sequence TBSCertificateSequence = (ASN1Sequence) derSequence.getObjectAt(0);
		// TBSCertificate/TBSCertList/serialNumber
                ASN1Integer serialNumberASN1 = (ASN1Integer) TBSCertificateSequence.getObjectAt(1);

		// Read as unsigned, so an encoded single byte 0x80 becomes 128 rather than -128.
		this.serialNumber = serialNumberASN1.getPositiveValue();
		
		// TBSCertificate/TBSCertList/signature_
		ASN1Sequence algorithmIdentifierSequence  = (ASN1Sequence) TBSCertificateSequence.getObjectAt(2);
		ASN1ObjectIdentifier algorithmIdentifier = (ASN1ObjectIdentifier) algorithmIdentifierSequence.getObjectAt(0);
		// Only the five listed RSA OIDs are accepted; ECDSA or RSASSA-PSS certificates abort
		// construction.
		int signatureAlgorithmID = -1;
		int digestAlgorithmID = -1;
		String algorithmIdentifierASN1 = algorithmIdentifier.getId();
		switch (algorithmIdentifierASN1) {
			// SHA1WITHRSA
		case "1.2.840.113549.1.1.5":
			signatureAlgorithmID = 1;
			digestAlgorithmID = 2;
			break;
			// SHA256WITHRSA
		case "1.2.840.113549.1.1.11":
			signatureAlgorithmID = 2;
			digestAlgorithmID = 4;
			break;
			// SHA384WITHRSA
		case "1.2.840.113549.1.1.12":
			signatureAlgorithmID = 3;
			digestAlgorithmID = 5;
			break;
			// SHA512WITHRSA
		case "1.2.840.113549.1.1.13":
			signatureAlgorithmID = 4;
			digestAlgorithmID = 6;
			break;
			// SHA224WITHRSA
		case "1.2.840.113549.1.1.14":
			signatureAlgorithmID = 5;
			digestAlgorithmID = 3;
			break;

		default:
			// Certificate OID algorithm is not supported
			Log.e("AldaRex - ArkX509Certificate", "Unsupported signature algorithm " + algorithmIdentifierASN1);
			throw new AldaRexException("Unsupported signature algorithm " + algorithmIdentifierASN1);
		}

		this.signatureAlgorithmID = signatureAlgorithmID;
		this.digestAlgorithmID = digestAlgorithmID;

		// TBSCertificate/TBSCertList/validity
		// notBefore Time
		ASN1Sequence validitySequence = (ASN1Sequence) TBSCertificateSequence.getObjectAt(4);
		ASN1Encodable notBeforeTimePrimitive = validitySequence.getObjectAt(0);

		try {

			if (notBeforeTimePrimitive instanceof ASN1UTCTime) {
				// getAdjustedDate expands the two-digit UTCTime year, so 49 becomes 2049 and 50
				// becomes 1950.
				this.notBefore = ((ASN1UTCTime) notBeforeTimePrimitive).getAdjustedDate();
			}else if (notBeforeTimePrimitive instanceof ASN1GeneralizedTime) {
				this.notBefore = ((ASN1GeneralizedTime) notBeforeTimePrimitive).getDate();
			}

		} catch (Exception e) {
			Log.e("AldaRex - ArkX509Certificate", "Cannot retrieve notBefore time", e);
			throw new AldaRexException("Cannot retrieve notBefore time", e);
		}

		// notAfterASN1 Time
		ASN1Encodable notAfterTimePrimitive = validitySequence.getObjectAt(1);

		try {

			if (notAfterTimePrimitive instanceof ASN1UTCTime) {
				this.notAfter = ((ASN1UTCTime) notAfterTimePrimitive).getAdjustedDate();
			}else if (notAfterTimePrimitive instanceof ASN1GeneralizedTime) {
				this.notAfter = ((ASN1GeneralizedTime) notAfterTimePrimitive).getDate();
			}

		} catch (Exception e) {
			Log.e("AldaRex - ArkX509Certificate", "Cannot retrieve notAfterASN1 time", e);
			throw new AldaRexException("Cannot retrieve notAfterASN1 time", e);
		}

		// Verify if certificate is valid depending on time
		Date now = Calendar.getInstance().getTime();
		// Strict comparisons: a time equal to either bound yields 7.
		if (this.notBefore.before(now) && this.notAfter.after(now)) {
			this.validityStatus = 1;
		}else {
			this.validityStatus = 7;
		}

		// TBSCertificate/TBSCertList/issuer
		ASN1Sequence issuerASN1Sequence = (ASN1Sequence) TBSCertificateSequence.getObjectAt(3);
		// Issuer is at index 3 and subject at 5; validity at 4 was read above.
		this.issuerDN = new ArkCertificateX500Name(issuerASN1Sequence);
		new StringBuilder("Issuer Organization Name: ").append(this.issuerDN.getOrganizationName());

		ASN1Sequence subjectASN1Sequence = (ASN1Sequence) TBSCertificateSequence.getObjectAt(5);
		this.subjectDN = new ArkCertificateX500Name(subjectASN1Sequence);
		new StringBuilder("Subject Common Name: ").append(this.subjectDN.getCommonName());

		// Index 7 exists only when optional fields follow subjectPublicKeyInfo at index 6.
		if (TBSCertificateSequence.size() > 7) {

			ASN1TaggedObject derTaggedObject = (ASN1TaggedObject) TBSCertificateSequence.getObjectAt(7);

			// Only tag [3] is treated as extensions; a [1] or [2] unique identifier here leaves
			// version and v3Extensions null, as does a certificate with no extensions.
			if (derTaggedObject.getTagNo() == 3) {
				this.version = "3";
				// Parse the extensionSequence of V3
				this.v3Extensions = new ArkX509v3Extensions(derTaggedObject);
			}

		}

	}
		
	/**
	 * Returns the certificate as X509Certificate
	 *
	 * @return the certificate as X509Certificate
	 */
	public X509Certificate asX509Certificate() {
            return this.x509Certificate;
	}

        /**
         * Returns the certificate's digest
         * @return
         */
        public byte[] getCertificateDigestSha256() {
            // Cached after the first success; a failure is not cached, so a later call retries.
            // Null is returned when data is null or SHA-256 fails.
            if (this.certificateDigest == null) {
                // Must generate digest
                if (this.data == null) {
                    System.err.println("Certificate data cannot be null to calculate digest");
                    return null;
                }

                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    return this.certificateDigest = digest.digest(data);
                } catch (Exception ex) {
                    System.err.println("Cannot generate digest");
                }

            } else {
                // The digest can be returned
                return this.certificateDigest;
            }

            return null;
        }

	/**
	 * Returns the certificate type
	 *
	 * @return the certificate type
	 */
	public int getCertificateType() {
		return certificateType;
	}

	/**
	 * Returns the digest algorithm 
	 *
	 * @return the digest algorithm ID
	 */
	public int getDigestAlgorithmID () { 
		return digestAlgorithmID; 
	}

	/**
	 * Returns the data of the certificate
	 *
	 * @return byte array with data of the certificate
	 * @throws CertificateEncodingException
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		// Overwrites data from x509Certificate; certificateDigest keeps whatever value it already
		// had.
		data = asX509Certificate().getEncoded();
		return data;
	}

	/**
	 * Returns the Certificate's Issuer
	 *
	 * @return the Certificate's Issuer
	 */
	public ArkX509Certificate getIssuerCert() {
		return issuerCert;
	}

	/**
	 * Returns the Issuer Distinguished Name
	 * 
	 * @return The Issuer Distinguished Name
	 */
	public ArkCertificateX500Name getIssuerDN() {
		return issuerDN;
	}

	/**
	 * @return the notAfterASN1 
	 */
	public Date getNotAfter() {
		return notAfter;
	}

	/**
	 * @return the notBefore 
	 */
	public Date getNotBefore() {
		return notBefore;
	}

	/**
	 * Returns the Public Key Exponent
	 * 
	 * @return the Public Key Exponent
	 */
	public byte[] getPublicKeyExponent() {
            if (publicKeyExponent == null) {
                // Requires an RSA key, otherwise ClassCastException. toByteArray is two's
                // complement, so 65537 gives the 3 bytes 01 00 01.
                this.publicKeyExponent = ((RSAPublicKey) this.x509Certificate.getPublicKey()).getPublicExponent().toByteArray();
            }
            return publicKeyExponent;
	}

	/**
	 * Returns the Public Key Modulus
	 * 
	 * @return the Public Key Modulus
	 */
	public byte[] getPublicKeyModulus() {
            if (publicKeyModulus == null) {
                // A modulus with its top bit set gains a leading zero byte, so a 2048-bit modulus
                // yields 257 bytes.
                this.publicKeyModulus = ((RSAPublicKey) this.x509Certificate.getPublicKey()).getModulus().toByteArray();
            }

            return publicKeyModulus;
	}

	/**
	 * Returns the Serial Number of the Certificate
	 * 
	 * @return the Serial Number of the Certificate
	 */
	public BigInteger getSerialNumber() {
            if (serialNumber == null) {
                serialNumber = this.x509Certificate.getSerialNumber();
            }
            return serialNumber;
	}

	/**
	 * Returns the encode algorithmID
	 *
	 * @return the encode algorithm
	 */
	public int getSignatureAlgorithmID() {
		return this.signatureAlgorithmID;
	}

	/**
	 * Returns the Subject Distinguished Name
	 * 
	 * @return the Subject Distinguished Name
	 */
	public ArkCertificateX500Name getSubjectDN() {
		return subjectDN;
	}

	/**
	 * Returns the X509v3Extensions extended with AldaRex fields
	 *
	 * @return the X509v3Extensions extended with the AldaRex fields
	 */
	public ArkX509v3Extensions getV3Extensions() {
		return this.v3Extensions;
	}

	/**
	 * Returns the certificate's reason for validity on time
	 *
	 * @return the certificate's reason for validity on time
	 */
	public int getValidityStatus() {
		return this.validityStatus;
	}

	/**
	 * Returns the version of the certificate
	 * 
	 * @return the version of the certificate
	 */
	public String getVersion() {
		return this.version;
	}


	/**
	 * @return the subjectName
	 */
	public String getX509SubjectName() {
            // On the issuer placeholder the name was set directly, so this branch is skipped
            // there.
            if (x509SubjectName == null) {
                x509SubjectName = this.x509Certificate.getSubjectDN().getName();
            }
            return x509SubjectName;
	}

	/**
	 * Checks if the certificate is a qualified
	 * 
	 * @return true if it is a valid qualified certificate
	 */
	public boolean isQualified () {

		// All qualified Certificate Policies
		List<String> qualifiedCertificatePolicies = new ArrayList<>(Arrays.asList(new String[] {
			"2.16.792.3.0.1.1.1.2",
			"2.16.792.3.0.1.1.1.3",
			"2.16.792.3.0.4.1.1.1",
			"2.16.792.1.2.1.1.5.7.1.1",
			"2.16.792.1.2.1.1.5.7.1.8",
			"2.16.792.3.0.3.1.1.1",
			"2.16.792.3.0.10.10.1.1",
			"2.16.792.3.0.10.10.2.1"
		}));

		// Recomputed on every call, overwriting any value given through setQualified.
		this.qualified = false;

		if (this.v3Extensions != null) {

			if (this.v3Extensions.getCertificatePolicies() != null && !this.v3Extensions.getCertificatePolicies().isEmpty()) {

				// When a certificate has at least one qualified policy, then the certificate is qualified

				for (ArkX509CertificatePolicy policy : this.v3Extensions.getCertificatePolicies()) {
					// Stops at the first policy whose OID is in the list; a null OID never
					// matches.
					this.qualified = qualifiedCertificatePolicies.contains(policy.getOid());
					if (this.qualified) {
						break;
					}
				}

				new StringBuilder("Certificate is qualified: ").append(this.qualified ? "Yes" : "No");

			}

		}
		return this.qualified;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}
	
	public void setQualified(boolean qualified) {
		this.qualified = qualified;
	}
	
	public void setV3Extensions(ArkX509v3Extensions v3Extensions) {
		this.v3Extensions = v3Extensions;
	}
	

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param subjectName the subjectName to set
	 */
	public void setX509SubjectName(String subjectName) {
		this.x509SubjectName = subjectName;
	}

	public ASN1Object toASN1Object() throws IOException, CertificateEncodingException {
			// Parses a fresh encoding instead of returning the stored asn1.
			return (ASN1Sequence.fromByteArray(getEncoded()));
	}
}
