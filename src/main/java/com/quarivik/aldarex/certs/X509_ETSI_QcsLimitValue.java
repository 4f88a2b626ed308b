/*
 * Holds one limit value as currency, amount and exponent; value is not derived here and stays 0.0
 * until setValue, which parseQcStatements calls with amount times ten to the exponent, so amount 2
 * with exponent 4 gives 20000.0.
 */
package com.quarivik.aldarex.certs;

public class X509_ETSI_QcsLimitValue {
    private byte[] data;
    private String currency;
    private int amount;
    private int exponent;
    private double value;

    public X509_ETSI_QcsLimitValue() {
    }

    public X509_ETSI_QcsLimitValue(byte[] data) {
        setData(data);
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public byte[] getData() {
        return data;
    }

    public int getExponent() {
        return exponent;
    }

    public double getValue() {
        return value;
    }

    /**
     * Changing amount or exponent later does not update value.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExponent(int exponent) {
        this.exponent = exponent;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
