/*
 * Holds the base state for every card reader: card type, label, PIN, driver, ATR, slot and
 * certificates, all exposed through plain getters and setters. Subclasses fill these fields and
 * supply getAtr, which may read from hardware or return null.
 */
package com.quarivik.aldarex.android.cardReader;

import com.quarivik.aldarex.certs.ArkX509Certificate;

import java.util.ArrayList;
import java.util.List;

public abstract class CardReader {

    /**
     * Values for cardType: MobileCardReader sets MOBILE_TOKEN and AcsCardReader sets
     * ESIGNATURE_TOKEN.
     */
    public static final String MOBILE_TOKEN = "mobile";
    public static final String TCKK_TOKEN = "tckk-token";
    public static final String ESIGNATURE_TOKEN = "token";

    // Card type can be mobile, tckk-token, token
    protected String cardType;
    protected String label;
    protected String userPIN;
    protected String driver;
    protected String smartCardType;
    /**
     * Cache for the card's answer to reset; subclasses may fill it lazily in getAtr.
     */
    protected byte[] atr;
    protected int slotID;

    /**
     * Starts as an empty list. The getter hands out this list itself, so callers that add to it
     * change the reader's state, and setCertificates replaces it as a whole.
     */
    protected List<ArkX509Certificate> certificates = new ArrayList<>();

    public abstract byte[] getAtr();

    public String getCardType() {
        return cardType;
    }

    public List<ArkX509Certificate> getCertificates() {
        return certificates;
    }

    public String getDriver() {
        return driver;
    }

    public String getLabel() {
        return label;
    }

    public int getSlotID() {
        return slotID;
    }

    public String getSmartCardType() {
        return smartCardType;
    }

    public String getUserPIN() {
        return userPIN;
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCertificates(List<ArkX509Certificate> certificates) {
        this.certificates = certificates;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSlotID(int slotID) {
        this.slotID = slotID;
    }

    public void setSmartCardType(String smartCardType) {
        this.smartCardType = smartCardType;
    }

    public void setUserPIN(String userPIN) {
        this.userPIN = userPIN;
    }
}
