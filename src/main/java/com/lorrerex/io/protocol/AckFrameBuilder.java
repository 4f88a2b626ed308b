/*
 * Writes a four-byte acknowledgement frame: 0, then 128 plus the receive sequence's low bit at 16,
 * then length 0, then Checksum.compute's byte.
 */
package com.lorrerex.io.protocol;

import com.lorrerex.util.bytes.Checksum;

final class AckFrameBuilder {
    static void writeAck(int recv_seq, byte[] outRsp, int[] outLen) {
        outRsp[0] = 0;
        outRsp[1] = (byte) (((recv_seq & 1) << 4) | 128);
        outRsp[2] = 0;
        outRsp[3] = Checksum.compute(outRsp, 3);
        outLen[0] = 4;
    }
}
