/*
 * Runs an exchange with a CardChannel as a loop over numbered states: the input is cut into frames
 * of at most chunkSize bytes, each carrying a sequence bit, and the card's framed replies are
 * checked, acknowledged and their payloads gathered into apdu_out. state names the next step and
 * subState the kind of frame just sent, so state 0, which sends and then receives, can judge each
 * reply by what it answers. Replies are sorted by the top bits of their control byte into data
 * frames (0), acknowledgements (128), control requests (192) and control replies (224).
 * sendToggle, recvToggle and chunkSize are fields, so they carry over between calls; a control
 * request can reset the toggles or change chunkSize. Failures in the loop end with outlen[0] 0,
 * while some unexpected replies return -1 at once.
 */
package com.lorrerex.io.protocol;

import com.lorrerex.io.channel.CardChannel;
import com.lorrerex.util.bytes.ByteQueue;
import com.lorrerex.util.bytes.Checksum;

public final class SecureUnwrapper implements ApduProcessor {
    CardChannel channel = null;
    /**
     * Case 1 cuts input into pieces of this size; a control request with low nibble 1 replaces it
     * with its first payload byte, from 0 to 255.
     */
    private int chunkSize = 32;
    final byte kind0 = 0;
    final byte kind1 = 1;
    final byte kind2 = 2;
    final byte kind3 = 3;
    final int ERROR = 11;
    final int OUT = 12;

    final int stepIdle = 0;
    final int stepRead = 1;
    final int stepCheck = 2;
    final int stepSelect = 3;
    final int stepVerify = 4;
    final int stepSkip = 5;
    final int stepFinish = 6;
    final int stepFail = 7;
    final int stepAbort = 8;
    final int stepRestart = 9;
    final int END = 10;

    final int stateStart = 0;
    /**
     * Class values from tagClassOf, used as case labels when a reply is matched.
     */
    final int rBlock = 128;
    final int sRequest = 192;
    final int sResponse = 224;
    /**
     * Sequence bits of the next frame sent and of the next data frame expected; process never
     * resets them, only a control request with low nibble 0 does.
     */
    int sendToggle = 0;
    int recvToggle = 0;
    // state: next step to run; subState: the step whose reply is being awaited
    int state;
    int subState;

    public SecureUnwrapper(CardChannel channel) {
        this.channel = channel;
    }

    /**
     * Top bit clear gives 0, bits 10 give 128, 111 give 224 and 110 give 192; e.g. 0xC1 gives 192
     * and 0x90 gives 128.
     */
    private static int tagClassOf(byte b) {
        return (b & 128) == 0 ? 0 : (b & 192) == 128 ? 128 : (b & 224) == 224 ? 224 : 192;
    }

    /**
     * Bit 32 is where FrameWriter puts the chaining flag, so when a data frame has it set, more
     * data frames follow.
     */
    private static boolean isConstructed(byte b) {
        return (b & 32) != 0;
    }

    /**
     * Data frames carry their sequence at bit 64 and acknowledgements at bit 16, the bits
     * FrameWriter and AckFrameBuilder set; other classes never match. With expect 1, 0x40 matches
     * and 0x00 does not.
     */
    private static boolean matchesToggle(byte b, int expect) {
        int tagClass = b & 128;
        if (tagClass == 0) {
            return ((b & 64) >> 6) == expect % 2;
        }
        if (tagClass == 128) {
            return ((b & 16) >> 4) == expect % 2;
        }
        return false;
    }

    /**
     * offset is the frame's full length, so the checksum is its last byte, compared with what
     * Checksum.compute gives for the length before it.
     */
    private static boolean checksumValid(byte[] data, int offset) {
        return data[offset - 1] == Checksum.compute(data, offset - 1);
    }

    private static int responseTagClass(byte[] sternRsp) {
        return tagClassOf(sternRsp[1]);
    }

    /**
     * The low nibble of byte 1 picks the request: 0 resets both sequence bits, 1 sets chunkSize
     * from byte 3, the first payload byte, and other values change nothing. E.g. request 0xC1 with
     * payload 64 makes later pieces 64 bytes.
     */
    private byte handleControl(byte[] data) {
        switch (data[1] & 15) {
            case 0:
                this.recvToggle = 0;
                this.sendToggle = 0;
                break;
            case 1:
                this.chunkSize = data[3] & 255;
                break;
        }
        return (byte) (data[1] & 15);
    }

    @Override
    public final int process(byte[] apdu_in, int inlen, byte[] apdu_out, int[] outlen) {
        // Input is queued so case 1 can take it piece by piece; reply payloads pile up in data_out
        // until END copies them out.
        ByteQueue data_in = new ByteQueue(inlen + 1);
        data_in.write(apdu_in, inlen);
        ByteQueue data_out = new ByteQueue(1024);
        boolean working = true;
        // sternCmd holds the frame last sent; case 5 resends it untouched, so it changes only
        // where a new frame is built in cases 1, 4, 2 and 6.
        byte[] sternCmd = new byte[260];
        int[] cmd_len = new int[1];
        // Starting at 9 leads straight to state 1, which sets subState before the first send.
        this.state = 9;
        this.subState = 9;
        byte[] sternRsp = new byte[260];
        int[] rsp_len = new int[1];
        while (working) {
            switch (this.state) {
                case 0:
                    this.channel.send(sternCmd, cmd_len[0], 0);
                    int rc = this.channel.receive(sternRsp, rsp_len);
                    // Each reply starts with a ten-byte prefix, so fewer than 14 bytes cannot hold
                    // that prefix, a three-byte header and a checksum.
                    if (rc != 0 || rsp_len[0] < 10 + 4 || rsp_len[0] > sternRsp.length) {
                        this.state = ERROR;
                    } else {
                        // Dropping the prefix leaves sternRsp starting at the frame header and
                        // rsp_len equal to the frame length, as checksumValid expects.
                        rsp_len[0] = rsp_len[0] - 10;
                        System.arraycopy(sternRsp, 10, sternRsp, 0, rsp_len[0]);
                        // subState tells what was just sent: 1 a data piece, 5 a resend, 2 an
                        // acknowledgement, 4 a control reply.
                        switch (this.subState) {
                            case 1:
                            case 5: // the resent frame is answered as the frame itself was
                                switch (tagClassOf(sternRsp[1])) {
                                    case 0:
                                        // An in-sequence data frame flips recvToggle and its
                                        // payload, the length minus three header bytes and the
                                        // checksum, is appended; e.g. a 7-byte frame yields 3
                                        // bytes. With bit 32 set, state 2 acknowledges and waits
                                        // for more; otherwise the exchange ends.
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            if (matchesToggle(sternRsp[1], this.recvToggle)) {
                                                this.recvToggle = (byte) (this.recvToggle ^ 1);
                                                if (!isConstructed(sternRsp[1])) {
                                                    rsp_len[0] = rsp_len[0] - 4;
                                                    System.arraycopy(sternRsp, 3, sternRsp, 0, rsp_len[0]);
                                                    data_out.write(sternRsp, rsp_len[0]);
                                                    this.state = END;
                                                    break;
                                                } else {
                                                    rsp_len[0] = rsp_len[0] - 4;
                                                    System.arraycopy(sternRsp, 3, sternRsp, 0, rsp_len[0]);
                                                    data_out.write(sternRsp, rsp_len[0]);
                                                    this.state = 2;
                                                    break;
                                                }
                                            } else {
                                                // An out-of-sequence frame is dropped; state 6
                                                // acknowledges again with recvToggle unchanged.
                                                this.state = 6;
                                                break;
                                            }
                                        } else {
                                            this.state = ERROR;
                                            break;
                                        }
                                    // Every branch above ends in break, so no class falls through
                                    // into the next.
                                    case rBlock /* 128 */:
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            // sendToggle was flipped right after the send, so an
                                            // acknowledgement with the flipped bit accepts the
                                            // frame and the next piece or the end follows; any
                                            // other bit leads to state 5, which sends sternCmd
                                            // again.
                                            if (matchesToggle(sternRsp[1], this.sendToggle)) {
                                                if (data_in.available() != 0) {
                                                    this.state = 1;
                                                    break;
                                                } else {
                                                    this.state = END;
                                                    break;
                                                }
                                            } else {
                                                this.state = 5;
                                                break;
                                            }
                                        } else {
                                            this.state = ERROR;
                                            break;
                                        }
                                    case sRequest /* 192 */:
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            // handleControl reads a copy here, while state 4
                                            // builds the reply from sternRsp, which still holds
                                            // the request.
                                            byte[] ctrl = new byte[rsp_len[0]];
                                            System.arraycopy(sternRsp, 0, ctrl, 0, rsp_len[0]);
                                            handleControl(ctrl);
                                            this.state = 4;
                                            break;
                                        } else {
                                            this.state = ERROR;
                                            break;
                                        }
                                    case sResponse /* 224 */:
                                        this.state = ERROR;
                                        break;
                                    default:
                                        return -1;
                                }
                                break;
                            // Replies to an acknowledgement: data frames are handled as for case
                            // 1.
                            case 2:
                                switch (responseTagClass(sternRsp)) {
                                    case 0:
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            if (matchesToggle(sternRsp[1], this.recvToggle)) {
                                                this.recvToggle = (byte) (this.recvToggle ^ 1);
                                                if (!isConstructed(sternRsp[1])) {
                                                    rsp_len[0] = rsp_len[0] - 4;
                                                    System.arraycopy(sternRsp, 3, sternRsp, 0, rsp_len[0]);
                                                    data_out.write(sternRsp, rsp_len[0]);
                                                    this.state = END;
                                                    break;
                                                } else {
                                                    rsp_len[0] = rsp_len[0] - 4;
                                                    System.arraycopy(sternRsp, 3, sternRsp, 0, rsp_len[0]);
                                                    data_out.write(sternRsp, rsp_len[0]);
                                                    this.state = 2;
                                                    break;
                                                }
                                            } else {
                                                this.state = 6;
                                                break;
                                            }
                                        } else {
                                            this.state = ERROR;
                                            break;
                                        }
                                    // A valid acknowledgement in answer to an acknowledgement ends
                                    // process with -1 at once.
                                    case rBlock /* 128 */:
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            return -1;
                                        }
                                        this.state = ERROR;
                                        break;
                                    case sRequest /* 192 */:
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            // Here handleControl gets sternRsp itself rather than
                                            // a copy.
                                            handleControl(sternRsp);
                                            this.state = 4;
                                            break;
                                        } else {
                                            this.state = ERROR;
                                            break;
                                        }
                                    case sResponse /* 224 */:
                                        this.state = ERROR;
                                        break;
                                    default:
                                        return -1;
                                }
                                break;
                            case 3:
                                // Only a control reply moves on, to the next piece or to END;
                                // anything else gives -1.
                                if (responseTagClass(sternRsp) != sResponse) {
                                    return -1;
                                }
                                if (data_in.available() == 0) {
                                    this.state = END;
                                } else {
                                    this.state = 1;
                                }
                                this.subState = 3;
                                // continue skips the subState reset below, leaving 3 until state 1
                                // overwrites it.
                                continue;
                            // After a control reply has been sent, a data frame is handled as for
                            // case 1 and a 224 reply moves on; acknowledgements and control
                            // requests give -1.
                            case 4:
                                switch (responseTagClass(sternRsp)) {
                                    case 0:
                                        if (checksumValid(sternRsp, rsp_len[0])) {
                                            if (matchesToggle(sternRsp[1], this.recvToggle)) {
                                                this.recvToggle = (byte) (this.recvToggle ^ 1);
                                                if (!isConstructed(sternRsp[1])) {
                                                    rsp_len[0] = rsp_len[0] - 4;
                                                    System.arraycopy(sternRsp, 3, sternRsp, 0, rsp_len[0]);
                                                    data_out.write(sternRsp, rsp_len[0]);
                                                    this.state = END;
                                                    break;
                                                } else {
                                                    rsp_len[0] = rsp_len[0] - 4;
                                                    System.arraycopy(sternRsp, 3, sternRsp, 0, rsp_len[0]);
                                                    data_out.write(sternRsp, rsp_len[0]);
                                                    this.state = 2;
                                                    break;
                                                }
                                            } else {
                                                this.state = 6;
                                                break;
                                            }
                                        } else {
                                            this.state = ERROR;
                                            break;
                                        }
                                    case sResponse /* 224 */:
                                        if (data_in.available() != 0) {
                                            this.state = 1;
                                        } else {
                                            this.state = END;
                                        }
                                        this.subState = 3;
                                        continue;
                                    default:
                                        return -1;
                                }
                                break;
                            default:
                                return -1;
                        }
                    }
                    // The next sending state sets subState again before the next receive.
                    this.subState = 0;
                    break;
                case 1:
                    // Input longer than chunkSize goes out in chunkSize pieces with chaining 1 and
                    // the rest with chaining 0; e.g. 80 bytes with chunkSize 32 give 32, 32, then
                    // 16.
                    if (data_in.available() > this.chunkSize) {
                        data_in.read(sternCmd, this.chunkSize);
                        FrameWriter.writeFrame(this.sendToggle, 1, sternCmd, this.chunkSize, sternCmd, cmd_len);
                    } else {
                        // cmd_len first holds the payload count; writeFrame then replaces it with
                        // the full frame length.
                        cmd_len[0] = data_in.available();
                        data_in.read(sternCmd, data_in.available());
                        FrameWriter.writeFrame(this.sendToggle, 0, sternCmd, cmd_len[0], sternCmd, cmd_len);
                    }
                    // State 0 compares acknowledgements with this flipped value.
                    this.sendToggle ^= 1;
                    this.state = 0;
                    this.subState = 1;
                    break;
                case 3:
                    break;
                case 4:
                    // The reply copies the request's payload, its length minus header and
                    // checksum, and keeps the request's low five bits under class 224: request
                    // 0xC1 with payload 64, length 5, gives 0xE1, length 1, payload 64.
                    byte[] btmp = new byte[rsp_len[0]];
                    System.arraycopy(sternRsp, 3, btmp, 0, rsp_len[0] - 3 - 1);
                    DataFrameBuilder.writeDataFrame(sternRsp[1], btmp, rsp_len[0] - 3 - 1, sternCmd, cmd_len);
                    this.state = 0;
                    this.subState = 4;
                    break;
                case 5:
                    // sternCmd and cmd_len still hold the last frame, so it goes out again as is.
                    this.state = 0;
                    this.subState = 5;
                    break;
                case 6:
                case 2:
                    // recvToggle was already flipped for an accepted frame, so the acknowledgement
                    // carries the new bit; after a dropped frame it repeats the old one.
                    AckFrameBuilder.writeAck(this.recvToggle, sternCmd, cmd_len);
                    this.state = 0;
                    this.subState = 2;
                    break;
                case 7:
                case 8:
                    this.state = ERROR;
                    this.subState = 8;
                    break;
                case 9:
                    this.state = 1;
                    break;
                case END:
                    // apdu_out is filled only when all gathered output fits; otherwise the call
                    // ends as an error with nothing copied.
                    if (data_out.available() > apdu_out.length) {
                        this.state = ERROR;
                        break;
                    }
                    outlen[0] = data_out.available();
                    data_out.read(apdu_out, outlen[0]);
                    this.state = OUT;
                    break;
                case ERROR:
                    // Errors still pass through OUT and return 0, so callers see them as outlen[0]
                    // of 0; only the direct returns give -1.
                    apdu_out[0] = 0;
                    outlen[0] = 0;
                    this.state = OUT;
                    break;
                case OUT:
                    working = false;
                    break;
                default:
                    return -1;
            }
        }
        return 0;
    }
}
