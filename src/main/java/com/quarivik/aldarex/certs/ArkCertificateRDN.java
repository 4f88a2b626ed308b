package com.quarivik.aldarex.certs;

import java.io.Serializable;

/**
 * Represents a RDN of a certificate
 */
public class ArkCertificateRDN implements Serializable {

    /**
     * Either a readable name or, for attributes not recognised by the parser, the dotted OID
     * itself.
     */
    private String type;
    private String objectIdentifier;
    /**
     * The decoded string, or null when the parser met a string type it does not decode.
     */
    private String value;

    public ArkCertificateRDN() {
    }

    public ArkCertificateRDN(String type, String objectIdentifier, String value) {
        this.type = type;
        this.objectIdentifier = objectIdentifier;
        this.value = value;
    }

    /**
     * Returns the objectIdentifier of the RDN
     * @return
     */
    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    /**
     * Returns the type of the RDN
     * @return
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the value of the RDN
     * @return
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the objectIdentifier
     * @param objectIdentifier
     */
    public void setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    /**
     * Sets the type
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the value
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
