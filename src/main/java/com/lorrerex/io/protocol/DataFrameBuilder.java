/*
 * Writes a frame of 0, then 224 with kind's low five bits, then len, then len payload bytes, then
 * Checksum.compute's byte; outLen becomes len + 4.
 */
package com.lorrerex.io.protocol;

import com.lorrerex.util.bytes.Checksum;

final class DataFrameBuilder {
    static void writeDataFrame(int kind, byte[] inRsp, int len, byte[] outCmd, int[] outLen) {
        outCmd[0] = 0;
        outCmd[1] = (byte) ((0 << 4) | 224 | (kind & 31));
        outCmd[2] = (byte) len;
        if (len != 0) {
            System.arraycopy(inRsp, 0, outCmd, 3, len);
        }
        int i = 3 + len;
        outCmd[i] = Checksum.compute(outCmd, i);
        outLen[0] = i + 1;
    }
}
