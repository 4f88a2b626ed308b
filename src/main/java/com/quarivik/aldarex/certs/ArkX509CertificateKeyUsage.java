package com.quarivik.aldarex.certs;

/**
 * Class to retrieve the Key Usage Extensions of a X.509 Certificate
 */
public class ArkX509CertificateKeyUsage {

	/**
	 * Each constant equals 1 << n for the bit position n that parse reads, e.g. KEY_CERT_SIGN = 32
	 * = 1 << 5.
	 */
	public static final int CRL_SIGN = 64;
	public static final int DATA_ENCIPHERMENT = 8;
	public static final int DECIPHER_ONLY = 256;
	public static final int DIGITAL_SIGNATURE = 1;
	public static final int ENCIPHER_ONLY = 128;
	public static final int KEY_AGREEMENT = 16;

	public static final int KEY_CERT_SIGN = 32;
	public static final int KEY_ENCIPHERMENT = 4;
	public static final int NON_REPUDIATION = 2;

	/**
	 * Checks if a bit inside of a byte is set
	 *
	 * @param value the byte to check
	 * @param bitPosition the position of the bit to check
	 * @return true or false whether the bit was set or not
	 */
	private static boolean isBitSet(byte value, int bitPosition) {
		// Position 0 is the most significant bit of value, as DER numbers a bit string's bits.
		return (value & (0x80 >> bitPosition)) != 0;
	}

	private byte[] data;

	private boolean digitalSignature;
	private boolean nonRepudiation;
	private boolean keyEncipherment;
	private boolean dataEncipherment;
	private boolean keyAgreement;
	private boolean keyCertSign;
	private boolean crlSign;
	private boolean encipherOnly;
	private boolean decipherOnly;

	public ArkX509CertificateKeyUsage() {}

	/**
	 * Constructs a new ArkX509CertificateKeyUsage object containing the data of the bitstring of the field
	 *
	 * @param data KeyUsage's value contents
	 */
	public ArkX509CertificateKeyUsage(byte[] data) {
		this.data = data;
		this.parse();
	}

	/**
	 * Parses the bitstring of the key usage
	 */
	private void parse() {
		// An empty array throws ArrayIndexOutOfBoundsException; decipherOnly, bit 8, is the first
		// bit of the second byte.
		byte octet = data[0];
		this.digitalSignature = isBitSet(octet, 0);
		this.nonRepudiation = isBitSet(octet, 1);
		this.keyEncipherment = isBitSet(octet, 2);
		this.dataEncipherment = isBitSet(octet, 3);
		this.keyAgreement = isBitSet(octet, 4);
		this.keyCertSign = isBitSet(octet, 5);
		this.crlSign = isBitSet(octet, 6);
		this.encipherOnly = isBitSet(octet, 7);
		this.decipherOnly = data.length > 1 && isBitSet(data[1], 0);
	}

}
