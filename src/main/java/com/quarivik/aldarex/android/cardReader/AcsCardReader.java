/*
 * Drives a USB smart card reader through the obvario Reader library for e-signature tokens. The
 * constructor stores the USB handles, marks the object as ACS type and opens the device, so every
 * later call expects an opened reader. Callers power the card with powerOn, exchange APDUs through
 * sendAPDU, and end with iccPowerOff. powerOn also registers a listener that reports slot state
 * changes to the AndroidSigningContext singleton.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.obvario.smartcard.Reader;
import com.quarivik.aldarex.android.context.AndroidSigningContext;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

public final class AcsCardReader extends SmartCardReader {

    /**
     * Names of readers listed as supported; no method here compares against them.
     */
    public static final String[] SUPPORTED_READER_NAMES = new String[]{"ACR39U ICC Reader", "CCID USB Reader"};
    private Reader reader;
    /**
     * Slot used for every reader call here. It is separate from the inherited slotID, starts at 0
     * and has no setter, so getSlotID does not read it.
     */
    private int slotID = 0;

    public AcsCardReader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;

        // Marks readers of this class as e-signature tokens of ACS type, which the inherited
        // getters report.
        setCardType(ESIGNATURE_TOKEN);
        cardReaderTypeId = SMARTCARD_READER_TYPE_ACS;

        // Initiate acs reader.
        initialize();
    }

    private void initialize() {
        reader = new Reader(usbManager);
        // Opens the given USB device; this must happen before any power, ATR or transmit call.
        reader.open(usbDevice);
        StringBuilder capturedMSG = new StringBuilder();
        capturedMSG.append("Reader: ").append(reader.getReaderName());
        try {
            // Waits 100 ms after opening; an interrupt only prints the stack trace, and the
            // constructor still completes.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getAtr() {
        // Reads the ATR once and caches it in the inherited field. A null result is read again on
        // the next call, and the ATR returned by powerOn is not stored here.
        if (atr == null) {
            atr = reader.getAtr(slotID);
        }

        return atr;
    }

    @Override
    public String getReaderName() {
        return reader != null ? reader.getReaderName() : "UNDEFINED";
    }

    @Override
    public void iccPowerOff() throws Exception {
        // Powers the slot down; errors from the library reach the caller.
        reader.power(slotID, Reader.CARD_POWER_DOWN);
    }

    @Override
    public byte[] powerOn() {
        byte[] atr = null;

        try {
            // The ATR returned by the warm reset is replaced by a fresh read of slot 0, which is
            // the same slot as slotID because that stays 0.
            atr = reader.power(slotID, Reader.CARD_WARM_RESET);
            atr = reader.getAtr(0);

            AcsCardReader self = this;
            // A state change on any slot passes this reader to the signing context, for example
            // when a card is removed from slot 0.
            reader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
                @Override
                public void onStateChange(int slotNum, int prevState, int currState) {
                    StringBuilder capturedMSG = new StringBuilder();
                    capturedMSG.append("!!! - State is changed ").append(slotNum).append("-").append(prevState).append("-").append(currState);
                    AndroidSigningContext.getInstance().OnStatusChanged(self);
                }
            });

            if (atr != null) {
                StringBuilder capturedMSG = new StringBuilder();
                capturedMSG.append("ATR: ").append(OctetString.getHexString(atr, "utf-8"));

                // Lets the card use either T=0 or T=1; this step is skipped when no ATR was read.
                reader.setProtocol(slotID, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets null or whatever ATR was read
            // before the error.
            Log.e("AldaRex - ACSSmartCardReader", "Undefined Exception", e);
        }

        return atr;
    }

    @Override
    public ArkResponseAPDU sendAPDU(byte[] requestAPDU) throws AldaRexException {
        ArkResponseAPDU responseAPDU = null;

        // A response longer than 600 bytes cannot fit. The library returns how many bytes it
        // wrote, and ArkResponseAPDU is built from that count.
        byte[] transmitData = new byte[600];
        try {
            StringBuilder capturedMSG = new StringBuilder();
            capturedMSG.append("Request: ").append(OctetString.getHexString(requestAPDU, "utf-8"));
            int responseLength = reader.transmit(slotID, requestAPDU, requestAPDU.length, transmitData, transmitData.length);
            responseAPDU = new ArkResponseAPDU(transmitData, responseLength);
            capturedMSG = new StringBuilder();
            capturedMSG.append("Response Status: ").append(responseAPDU.getSW());
        } catch (Exception e) {
            // A failed transmit returns null instead of throwing, so callers such as
            // selectMasterFile must check for null.
            Log.e("AldaRex - ACSSmartCardReader", "Cannot transmit data to reader", e);
        }

        return responseAPDU;
    }
}
