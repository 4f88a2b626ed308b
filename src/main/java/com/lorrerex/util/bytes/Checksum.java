package com.lorrerex.util.bytes;

public final class Checksum {
    private Checksum() {
    }

    /**
     * XOR of the first len bytes: the LRC that closes a T=1 block.
     */
    public static byte compute(byte[] b, int len) {
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= b[i];
        }
        return lrc;
    }
}
