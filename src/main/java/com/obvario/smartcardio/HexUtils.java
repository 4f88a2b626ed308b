/*
 * Formats a byte array as uppercase two-digit hex pairs separated by single spaces, returning an
 * empty string for null.
 */
package com.obvario.smartcardio;

/**
 * Hex utilities.
 */
final class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(3 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (i != 0) {
                sb.append(" "); // Space
            }
            // The high nibble selects the first digit and the low nibble the second, so 0xA5
            // becomes "A5".
            sb.append(HEX_DIGITS[b >>> 4]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
