/*
 * Drives a USB smart-card reader through CCID messages. open finds the smart-card interface and
 * its bulk endpoints, claims the interface and reads the exchange level from the class descriptor.
 * powerOn then starts the card, keeps its ATR and picks the ApduProcessor that matches that level.
 * transmit sends each APDU through that processor. transmit fails with ERROR_TRANSMIT before
 * powerOn and after powerOff. All failures come back as int codes, with 0 meaning success.
 */
package com.usbtoken.reader.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.lorrerex.io.channel.CardChannel;
import com.lorrerex.io.protocol.ApduProcessor;
import com.lorrerex.io.protocol.ChunkedWriter;
import com.lorrerex.io.protocol.ResponseReader;
import com.lorrerex.io.protocol.SecureUnwrapper;

/**
 * A USB token's CCID reader. The exchange level in dwFeatures of the CCID class descriptor picks
 * how APDUs travel: whole short APDUs (ResponseReader), extended APDUs in chained blocks
 * (ChunkedWriter), or T=1 blocks built here (SecureUnwrapper).
 */
public final class UsbTokenReader {
    /**
     * transmit returns the positive codes, and powerOn also returns ERROR_TRANSMIT. The negative
     * codes come from open, and from powerOn or powerOff on a reader that is not open.
     */
    public static final int ERROR_TRANSMIT = 0xF001;
    public static final int ERROR_BUFFER_TOO_SMALL = 0xF002;
    public static final int ERROR_NOT_OPEN = -1;
    public static final int ERROR_NOT_CCID = -2;
    public static final int ERROR_LEVEL_NOT_SUPPORTED = -3;

    /**
     * These are bits 16 to 18 of dwFeatures. Exactly one of the three level values must result, or
     * open rejects the reader.
     */
    private static final int LEVEL_MASK = 0x00070000;
    private static final int LEVEL_TPDU = 0x00010000;
    private static final int LEVEL_SHORT_APDU = 0x00020000;
    private static final int LEVEL_EXTENDED_APDU = 0x00040000;
    private static final int INTERFACE_DESCRIPTOR = 0x04;
    private static final int CCID_DESCRIPTOR = 0x21;
    /**
     * Room for the 10-byte CCID message header plus up to 65536 response bytes and the 2-byte
     * status word.
     */
    private static final int MAX_ANSWER = 10 + 65538;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private CardChannel channel;
    private int exchangeLevel;
    private ApduProcessor processor;
    private byte[] atr;

    public UsbTokenReader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * Opens the device, claims its CCID interface and reads the exchange level. 0 when done.
     */
    public int open() {
        UsbInterface ccid = null;
        // The loop stops at the first smart-card class interface; any later one is ignored.
        for (int i = 0; i < this.usbDevice.getInterfaceCount() && ccid == null; i++) {
            if (this.usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                ccid = this.usbDevice.getInterface(i);
            }
        }
        if (ccid == null) {
            return ERROR_NOT_CCID;
        }
        UsbEndpoint bulkIn = null;
        UsbEndpoint bulkOut = null;
        // When several bulk endpoints share a direction, the last one wins. Interrupt endpoints
        // are skipped.
        for (int i = 0; i < ccid.getEndpointCount(); i++) {
            UsbEndpoint ep = ccid.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = ep;
                } else {
                    bulkOut = ep;
                }
            }
        }
        if (bulkIn == null || bulkOut == null) {
            return ERROR_NOT_CCID;
        }
        this.connection = this.usbManager.openDevice(this.usbDevice);
        if (this.connection == null) {
            return ERROR_NOT_OPEN;
        }
        // The claim is forced even if a kernel driver holds the interface. channel stays null on
        // every failure path, so powerOn and powerOff then return ERROR_NOT_OPEN.
        if (!this.connection.claimInterface(ccid, true)) {
            this.connection.close();
            return ERROR_NOT_OPEN;
        }
        // With no CCID descriptor found, readFeatures gives 0, which matches no level and ends in
        // ERROR_LEVEL_NOT_SUPPORTED.
        this.exchangeLevel = readFeatures(this.connection.getRawDescriptors(), ccid.getId()) & LEVEL_MASK;
        if (this.exchangeLevel != LEVEL_TPDU && this.exchangeLevel != LEVEL_SHORT_APDU && this.exchangeLevel != LEVEL_EXTENDED_APDU) {
            this.connection.close();
            return ERROR_LEVEL_NOT_SUPPORTED;
        }
        this.channel = new CardChannel(this.connection, bulkOut, bulkIn);
        return 0;
    }

    /**
     * dwFeatures (offset 40) of the CCID class descriptor that follows the interface descriptor.
     */
    private static int readFeatures(byte[] raw, int interfaceNumber) {
        boolean inInterface = false;
        // Steps through the descriptors by each one's bLength byte. A zero length ends the walk,
        // so it cannot loop in place.
        for (int i = 0; raw != null && i + 1 < raw.length && raw[i] > 0; i += raw[i] & 0xFF) {
            int type = raw[i + 1];
            if (type == INTERFACE_DESCRIPTOR) {
                // bInterfaceNumber sits at offset 2. Only a class descriptor that follows the
                // matching interface descriptor is read.
                inInterface = (raw[i + 2] & 0xFF) == interfaceNumber;
            } else if (type == CCID_DESCRIPTOR && inInterface && (raw[i] & 0xFF) >= 44 && i + 44 <= raw.length) {
                // Little-endian: bytes 40 to 43 of 40 08 04 00 give 0x00040840, whose level bits
                // 0x00040000 select extended APDUs.
                return (raw[i + 40] & 0xFF) | (raw[i + 41] & 0xFF) << 8 | (raw[i + 42] & 0xFF) << 16 | (raw[i + 43] & 0xFF) << 24;
            }
        }
        return 0;
    }

    /**
     * Powers the card and keeps its ATR; a T=1 reader is given the card's parameters first. 0 when
     * done.
     */
    public int powerOn() {
        if (this.channel == null) {
            return ERROR_NOT_OPEN;
        }
        byte[] answer = new byte[MAX_ANSWER];
        int[] len = new int[1];
        this.channel.sendMessage(CardChannel.PC_TO_RDR_ICC_POWER_ON, 0, 0, null, 0);
        int rc = this.channel.getLastError() != 0 ? this.channel.getLastError() : this.channel.readResponse(answer, len);
        // The answer begins with the 10-byte header, so 10 bytes or fewer means no ATR came back.
        if (rc != 0 || len[0] <= 10) {
            return rc != 0 ? rc : ERROR_TRANSMIT;
        }
        this.atr = new byte[len[0] - 10];
        System.arraycopy(answer, 10, this.atr, 0, this.atr.length);
        if (this.exchangeLevel == LEVEL_TPDU) {
            // T=1: Fi/Di from TA1, LRC, guard time from TC1, BWI 4 / CWI 13, IFSC 32, NAD 0
            int t0 = this.atr.length > 1 ? this.atr[1] : 0;
            boolean ta1 = (t0 & 0x10) != 0 && this.atr.length > 2;
            // TC1 comes after TA1 and TB1 when those are present. With T0 = 0x70 all three are
            // there, so TC1 is atr[4].
            int tc1At = 2 + (ta1 ? 1 : 0) + ((t0 & 0x20) != 0 ? 1 : 0);
            byte guardTime = (t0 & 0x40) != 0 && tc1At < this.atr.length ? this.atr[tc1At] : 0;
            // When there is no TA1, the default Fi/Di byte 0x11 is sent.
            byte[] t1 = {ta1 ? this.atr[2] : 0x11, 0x10, guardTime, 0x4D, 0x00, 0x20, 0x00};
            this.channel.sendMessage(CardChannel.PC_TO_RDR_SET_PARAMETERS, 1, 0, t1, t1.length);
            rc = this.channel.getLastError() != 0 ? this.channel.getLastError() : this.channel.readResponse(answer, len);
            if (rc != 0) {
                return rc;
            }
            this.processor = new SecureUnwrapper(this.channel);
        } else if (this.exchangeLevel == LEVEL_EXTENDED_APDU) {
            this.processor = new ChunkedWriter(this.channel);
        } else {
            this.processor = new ResponseReader(this.channel);
        }
        return 0;
    }

    public int powerOff() {
        if (this.channel == null) {
            return ERROR_NOT_OPEN;
        }
        // Cleared first, so transmit fails from here on even if the power-off message itself
        // fails.
        this.processor = null;
        this.channel.sendMessage(CardChannel.PC_TO_RDR_ICC_POWER_OFF, 0, 0, null, 0);
        if (this.channel.getLastError() != 0) {
            return this.channel.getLastError();
        }
        return this.channel.readResponse(new byte[MAX_ANSWER], new int[1]);
    }

    public byte[] getAtr() {
        return this.atr;
    }

    public String getReaderName() {
        String manufacturer = this.usbDevice.getManufacturerName();
        String product = this.usbDevice.getProductName();
        if (product == null) {
            return this.usbDevice.getDeviceName();
        }
        // Falls back to the system device name when there is no product string.
        return manufacturer == null ? product : manufacturer + " " + product;
    }

    /**
     * Sends the first len bytes of cmd to the card; its answer (status word included) goes to
     * resp and its length to respLen[0]. 0, ERROR_TRANSMIT, or ERROR_BUFFER_TOO_SMALL.
     */
    public int transmit(int len, byte[] cmd, int[] respLen, byte[] resp) {
        respLen[0] = 0;
        if (this.processor == null) {
            return ERROR_TRANSMIT;
        }
        // Only the first len bytes are copied; a len larger than cmd makes arraycopy throw.
        byte[] command = new byte[len];
        System.arraycopy(cmd, 0, command, 0, len);
        byte[] answer = new byte[MAX_ANSWER];
        int[] answerLen = new int[1];
        // Fewer than two bytes cannot hold a status word, so that counts as a transmit failure.
        if (this.processor.process(command, len, answer, answerLen) != 0 || answerLen[0] < 2) {
            return ERROR_TRANSMIT;
        }
        // Nothing is copied when resp is too small, and respLen stays 0.
        if (answerLen[0] > resp.length) {
            return ERROR_BUFFER_TOO_SMALL;
        }
        System.arraycopy(answer, 0, resp, 0, answerLen[0]);
        respLen[0] = answerLen[0];
        return 0;
    }
}
