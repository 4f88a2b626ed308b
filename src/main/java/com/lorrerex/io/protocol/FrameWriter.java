/*
 * Frames inLen bytes as 0, then a control byte with the send sequence's parity at 64 and the
 * chaining flag at 32, then the length, the data and Checksum.compute's byte.
 */
package com.lorrerex.io.protocol;

import com.lorrerex.util.bytes.Checksum;

final class FrameWriter {
    static void writeFrame(int sendSeq, int chaining, byte[] inData, int inLen, byte[] outCmd, int[] outLen) {
        // The scratch buffer lets inData and outCmd be the same array; writing the header in place
        // first would overwrite data not yet copied.
        byte[] result = new byte[259];
        result[0] = 0;
        result[1] = (byte) (((chaining & 1) << 5) | ((sendSeq % 2) << 6));
        result[2] = (byte) (inLen & 255);
        System.arraycopy(inData, 0, result, 3, inLen);
        int i = 3 + inLen;
        result[i] = Checksum.compute(result, i);
        System.arraycopy(result, 0, outCmd, 0, i + 1);
        outLen[0] = i + 1;
    }
}
