/*
 * Holds decoded QC statements; parseQcStatements creates it with the no-argument constructor and
 * fills it through the setters, so data stays null on that path. Both flags start false, and
 * qcsLimitValue and compliance5070Text stay null until a matching statement is found.
 */
package com.quarivik.aldarex.certs;

public class X509QCStatements {
    private byte[] data;
    private boolean etsiQcsCompliance = false;
    /**
     * Null unless a limit-value statement was seen; it can then be only partly filled if later
     * fields failed to decode.
     */
    private X509_ETSI_QcsLimitValue qcsLimitValue;
    private boolean compliance5070 = false;
    private String compliance5070Text;

    public X509QCStatements() {
    }

    public X509QCStatements(byte[] data) {
        setData(data);
    }

    public String getCompliance5070Text() {
        return compliance5070Text;
    }

    public byte[] getData() {
        return data;
    }

    public X509_ETSI_QcsLimitValue getQcsLimitValue() {
        return qcsLimitValue;
    }

    public boolean isCompliance5070() {
        return compliance5070;
    }

    public boolean isEtsiQcsCompliance() {
        return etsiQcsCompliance;
    }

    public void setCompliance5070(boolean compliance5070) {
        this.compliance5070 = compliance5070;
    }

    public void setCompliance5070Text(String compliance5070Text) {
        this.compliance5070Text = compliance5070Text;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEtsiQcsCompliance(boolean etsiQcsCompliance) {
        this.etsiQcsCompliance = etsiQcsCompliance;
    }

    public void setQcsLimitValue(X509_ETSI_QcsLimitValue qcsLimitValue) {
        this.qcsLimitValue = qcsLimitValue;
    }
}
