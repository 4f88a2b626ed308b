/*
 * Turns inlen bytes of apdu_in into apdu_out and reports the output length in outlen[0].
 */
package com.lorrerex.io.protocol;

public interface ApduProcessor {
    abstract int process(byte[] apdu_in, int inlen, byte[] apdu_out, int[] outlen);
}
