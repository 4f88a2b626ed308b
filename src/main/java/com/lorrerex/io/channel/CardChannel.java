package com.lorrerex.io.channel;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * CCID over a reader's bulk endpoints: every command goes out as one CCID message (10-byte header
 * and its data) and every answer is read back whole, header included, so that the processors can
 * read bStatus [7], bError [8] and bChainParameter [9] themselves.
 */
public final class CardChannel {
    public static final int PC_TO_RDR_SET_PARAMETERS = 0x61;
    public static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    public static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    public static final int PC_TO_RDR_XFR_BLOCK = 0x6F;

    /** A bulk transfer failed or the answer is not a CCID message: there is no bError to read. */
    public static final int ERROR_TRANSFER = 612;
    /** The reader answered that the command failed; bError tells why. */
    public static final int ERROR_COMMAND_FAILED = 613;

    private static final int HEADER = 10;
    private static final int TIMEOUT = 10000;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint bulkIn;
    private byte sequence = 0;
    private int lastError = 0;

    public CardChannel(UsbDeviceConnection connection, UsbEndpoint bulkOut, UsbEndpoint bulkIn) {
        this.connection = connection;
        this.bulkOut = bulkOut;
        this.bulkIn = bulkIn;
    }

    /**
     * PC_to_RDR_XfrBlock with wLevelParameter = chaining (0 whole, 1 first, 3 middle, 2 last
     * block of a command, 0x10 asks for the next block of an answer).
     */
    public void send(byte[] data, int len, int chaining) {
        sendMessage(PC_TO_RDR_XFR_BLOCK, 0, chaining, data, len);
    }

    /**
     * Any PC_to_RDR message: bSpecific goes to byte 7 (bPowerSelect, bProtocolNum, bBWI) and
     * level to bytes 8-9.
     */
    public void sendMessage(int messageType, int bSpecific, int level, byte[] data, int len) {
        byte[] message = new byte[HEADER + len];
        message[0] = (byte) messageType;
        message[1] = (byte) len;
        message[2] = (byte) (len >> 8);
        message[3] = (byte) (len >> 16);
        message[4] = (byte) (len >> 24);
        message[5] = 0;
        message[6] = this.sequence++;
        message[7] = (byte) bSpecific;
        message[8] = (byte) level;
        message[9] = (byte) (level >> 8);
        if (len > 0) {
            System.arraycopy(data, 0, message, HEADER, len);
        }
        int sent = this.connection.bulkTransfer(this.bulkOut, message, message.length, TIMEOUT);
        this.lastError = sent == message.length ? 0 : ERROR_TRANSFER;
    }

    public int getLastError() {
        return this.lastError;
    }

    /**
     * Reads one whole RDR_to_PC message into buf (len[0] = its length, header included), passing
     * over time extension requests. Non-zero only when the transfer fails.
     */
    public int receive(byte[] buf, int[] len) {
        while (true) {
            int rc = readMessage(buf, len);
            if (rc != 0 || (buf[7] & 0xC0) != 0x80) {
                return rc;
            }
        }
    }

    /**
     * As receive, and non-zero also when the reader reports a failed command (bError at [8]).
     */
    public int readResponse(byte[] buf, int[] len) {
        int rc = receive(buf, len);
        if (rc != 0) {
            return rc;
        }
        return (buf[7] & 0xC0) == 0x40 ? ERROR_COMMAND_FAILED : 0;
    }

    private int readMessage(byte[] buf, int[] len) {
        len[0] = 0;
        byte[] packet = new byte[Math.max(buf.length, HEADER)];
        int got = this.connection.bulkTransfer(this.bulkIn, packet, packet.length, TIMEOUT);
        if (got < HEADER) {
            return ERROR_TRANSFER;
        }
        long total = HEADER + ((packet[1] & 0xFFL) | (packet[2] & 0xFFL) << 8 | (packet[3] & 0xFFL) << 16 | (packet[4] & 0xFFL) << 24);
        if (total > buf.length || got > total) {
            return ERROR_TRANSFER;
        }
        System.arraycopy(packet, 0, buf, 0, got);
        while (got < total) {
            int n = this.connection.bulkTransfer(this.bulkIn, packet, (int) total - got, TIMEOUT);
            if (n <= 0) {
                return ERROR_TRANSFER;
            }
            System.arraycopy(packet, 0, buf, got, n);
            got += n;
        }
        len[0] = got;
        return 0;
    }
}
