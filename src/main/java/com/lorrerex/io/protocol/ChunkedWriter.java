/*
 * Sends apdu_in to a CardChannel in pieces of at most 261 bytes, each tagged with a chaining code,
 * then gathers the reply into apdu_out. After each non-final piece it reads one response and uses
 * only its return code. After the last piece it reads responses until byte 9 reports no more,
 * appending each response's bytes past a ten-byte prefix.
 */
package com.lorrerex.io.protocol;

import com.lorrerex.io.channel.CardChannel;

public final class ChunkedWriter implements ApduProcessor {
    CardChannel channel;

    public ChunkedWriter(CardChannel channel) {
        this.channel = channel;
    }

    @Override
    public final int process(byte[] apdu_in, int inlen, byte[] apdu_out, int[] outlen) {
        int resid = 4096;
        byte[] sternCmd = new byte[4096];
        byte[] sternRsp = new byte[4096];
        int[] rsplen = new int[1];
        if (inlen <= 4096) {
            resid = inlen;
        }
        int thisLen = 0 + inlen;
        int offset = 0;
        // chaining: 0 single block, 1 first block, 3 middle block, 2 last block
        int chaining;
        // Input over 261 bytes starts a chain: e.g. inlen 600 sends 261 with code 1, then 261 with
        // code 3, then 78 with code 2.
        if (thisLen > 32 + 229) {
            thisLen = 32 + 229;
            chaining = 1;
        } else {
            chaining = 0;
        }
        while (true) {
            System.arraycopy(apdu_in, offset, sternCmd, 0, thisLen);
            this.channel.send(sternCmd, thisLen, chaining);
            int rc = this.channel.getLastError();
            if (rc != 0) {
                return rc;
            }
            offset += thisLen;
            resid -= thisLen;
            // Single and last pieces skip the read here, because the loop below reads their
            // answer.
            if (2 == chaining || chaining == 0) {
                break;
            }
            rc = this.channel.readResponse(sternRsp, rsplen);
            if (rc != 0) {
                return rc;
            }
            if (resid > 32 + 229) {
                thisLen = 32 + 229;
                chaining = 3;
            } else {
                thisLen = resid;
                chaining = 2;
            }
        }
        int outOffset = 0;
        boolean working = true;
        while (working) {
            int readRc = this.channel.readResponse(sternRsp, rsplen);
            if (readRc != 0) {
                // A failed read returns the channel's code, except that a failure other than
                // ERROR_TRANSFER with 254 at byte 8 maps to 61445.
                return (CardChannel.ERROR_TRANSFER == readRc || (sternRsp[8] & 255) != 254) ? readRc : 61445;
            } else if (rsplen[0] < 10) {
                return 61441;
            } else {
                if (rsplen[0] > 10) {
                    // Both bounds keep the copy inside sternRsp and apdu_out; e.g. rsplen 50
                    // appends 40 bytes.
                    if (rsplen[0] > sternRsp.length || rsplen[0] - 10 > apdu_out.length - outOffset) {
                        return 61441;
                    }
                    System.arraycopy(sternRsp, 10, apdu_out, outOffset, rsplen[0] - 10);
                    outOffset += rsplen[0] - 10;
                }
                // Codes 0 and 2 finish; 1, 3 and 16 send an empty code-16 request and read again;
                // any other code stops with what was collected.
                if (sternRsp[9] == 0 || sternRsp[9] == 2) {
                    outlen[0] = outOffset;
                    working = false;
                } else if (sternRsp[9] == 1 || sternRsp[9] == 3 || sternRsp[9] == 16) {
                    this.channel.send(null, 0, 16);
                    int sendRc = this.channel.getLastError();
                    if (sendRc != 0) {
                        return sendRc;
                    }
                } else {
                    outlen[0] = outOffset;
                    working = false;
                }
            }
        }
        return 0;
    }
}
