package com.quarivik.aldarex.certs;

/**
 * Certificate policy contained in the certificate
 */
public class ArkX509CertificatePolicy {
	
	/**
	 * Holder filled through setters; nothing in this class parses data.
	 */
	private byte [] data;
	private String cpsText;
	private String unoticeText;
	
	/**
	 * isQualified compares this with dotted-decimal policy OID strings, so it must be stored in
	 * that form to match.
	 */
	private String oid;

	/**
	 * @return the cpsText
	 */
	public String getCpsText() {
		return cpsText;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * @return the oid
	 */
	public String getOid() {
		return oid;
	}

	/**
	 * @return the unoticeText
	 */
	public String getUnoticeText() {
		return unoticeText;
	}

	/**
	 * @param cpsText the cpsText to set
	 */
	public void setCpsText(String cpsText) {
		this.cpsText = cpsText;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @param oid the oid to set
	 */
	public void setOid(String oid) {
		this.oid = oid;
	}

	/**
	 * @param unoticeText the unoticeText to set
	 */
	public void setUnoticeText(String unoticeText) {
		this.unoticeText = unoticeText;
	}
}
