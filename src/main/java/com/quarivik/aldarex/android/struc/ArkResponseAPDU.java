package com.quarivik.aldarex.android.struc;

import android.util.Log;

import com.quarivik.aldarex.utils.OctetString;

/**
 * Represents the Response APDU
 */
public class ArkResponseAPDU {
    /**
     * Null when the constructor got a null array or a zero length; the status getters then return
     * "" or 0.
     */
    private byte[] responseBytes = null;

    /**
     * @param response the raw response bytes
     * @param responseLength the number of bytes to take from the response
     */
    public ArkResponseAPDU(byte[] response, int responseLength) {
        // Only the first responseLength bytes are kept, so a reused buffer longer than the reply
        // is fine; a length above response.length throws.
        if (response != null && responseLength != 0) {
            responseBytes = new byte[responseLength];
            System.arraycopy(response, 0, responseBytes, 0, responseLength);
            try {
                new StringBuilder("Response: ").append(OctetString.getHexString(responseBytes, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns all bytes
     * @return the bytes
     */
    public byte[] getBytes() {
        return responseBytes;
    }

    /**
     * Returns the data or empty array if none
     * @return
     */
    public byte[] getData() {
        // The last two bytes are SW1 and SW2, so a 6-byte response yields 4 data bytes and a
        // status-only 2-byte response yields an empty array.
        byte[] data = new byte[responseBytes.length - 2];
        System.arraycopy(responseBytes, 0, data, 0, data.length);
        return data;
    }

    /**
     * Returns the number of data bytes
     * @return
     */
    public int getNr() {
        return responseBytes.length - 2;
    }

    /**
     * Returns the SW1 and SW2 bytes
     * @return
     */
    public String getSW() {

        if (responseBytes == null) {
            return "";
        }

        byte[] sw = new byte[2];

        System.arraycopy(responseBytes, responseBytes.length - 2, sw, 0, 2);

        String sws = null;
        try {
            sws = OctetString.getHexString(sw, "utf-8");
        } catch (Exception e) {

        }

        return sws;

    }

    /**
     * Returns the SW1 byte
     * @return
     */
    public int getSW1() {

        if (responseBytes == null) {
            return 0;
        }

        // Returned as a signed byte, so 0x90 comes back as -112.
        return responseBytes[responseBytes.length - 2];

    }

    /**
     * Returns the SW2 byte
     * @return
     */
    public int getSW2() {

        if (responseBytes == null) {
            return 0;
        }

        return responseBytes[responseBytes.length - 1];

    }

    /**
     * Checks the SW1-SW2 for success state
     * @return true when successful
     */
    public boolean isSuccessful() {
        // Both sides are sign-extended bytes, so -112 matches (byte) 0x90; comparing with plain
        // 0x90 (144) would never match.
        return getSW1() == (byte) 0x90 && getSW2() == (byte) 0x00;
    }

    @Override
    public String toString() {
        String string = null;

        try {
            string = OctetString.getHexString(responseBytes, "utf-8");
        } catch (Exception e) {
            Log.e("ArkResponseAPDU", "Cannot provide HEX String of apdu");
        }

        return string;
    }
}
