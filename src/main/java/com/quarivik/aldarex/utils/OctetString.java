package com.quarivik.aldarex.utils;

/**
 * Hex text of byte arrays as the logs and the services use it: two upper-case digits a byte,
 * separated by single spaces ("0A FF").
 */
public class OctetString {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private OctetString() {
    }

    /**
     * Returns "" for null. The hex digits are ASCII, so the text is the same in every charset the
     * callers name; the charset is not needed to build it.
     */
    public static String getHexString(byte[] bytes, String charset) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Reads hex digits in either case; spaces between them are skipped. Throws
     * IllegalArgumentException for any other character or an odd number of digits.
     */
    public static byte[] fromHexString(String hex) {
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
