package com.quarivik.aldarex.certs;

/**
 * One X.509 v3 extension of a certificate: its dotted OID and the DER encoding of the whole
 * Extension SEQUENCE (OID, optional critical flag, OCTET STRING value).
 */
public class ArkX509v3Extension {

    private String oid;
    private byte[] data;

    public ArkX509v3Extension(String oid, byte[] data) {
        this.oid = oid;
        this.data = data;
    }

    public String getOid() {
        return oid;
    }

    public byte[] getData() {
        return data;
    }
}
