/*
 * Sends the input as one piece with code 0, receives the reply into apdu_out and shifts out its
 * first ten bytes. A failed receive, or a reply of ten bytes or fewer, gives -1 with outlen[0] set
 * to 0.
 */
package com.lorrerex.io.protocol;

import com.lorrerex.io.channel.CardChannel;

public final class ResponseReader implements ApduProcessor {
    CardChannel channel = null;

    public ResponseReader(CardChannel channel) {
        this.channel = channel;
    }

    @Override
    public final int process(byte[] apdu_in, int inlen, byte[] apdu_out, int[] outlen) {
        this.channel.send(apdu_in, inlen, 0);
        if (this.channel.receive(apdu_out, outlen) != 0) {
            apdu_in[0] = 0;
            outlen[0] = 0;
            return -1;
        } else if (outlen[0] <= 10) {
            apdu_in[0] = 0;
            outlen[0] = 0;
            return -1;
        } else {
            outlen[0] = outlen[0] - 10;
            System.arraycopy(apdu_out, 10, apdu_out, 0, outlen[0]);
            return 0;
        }
    }
}
