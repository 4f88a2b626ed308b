/*
 * Card reader for the mobile token type, which has no card and no ATR.
 */
package com.quarivik.aldarex.android.cardReader;

public class MobileCardReader extends CardReader {

    public MobileCardReader() {
        cardType = MOBILE_TOKEN;
    }

    @Override
    public byte[] getAtr() {
        return null;
    }
}
