/*
 * Adds USB hardware state to CardReader: connection type and status, reader type id, a PIN pad
 * flag, and the abstract card operations powerOn, sendAPDU and iccPowerOff. Status codes map to
 * fixed display texts through getStatusText. Subclasses must set usbDevice and usbManager before
 * getDeviceName is called, as AcsCardReader does in its constructor.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;

public abstract class SmartCardReader extends CardReader {

    public static final int CONNECTION_TYPE_USB = 1;
    public static final int CONNECTION_TYPE_BLE = 2;

    /**
     * Status codes run from 5 to 8, and each is paired with the display text that follows it.
     */
    public static final int STATUS_NOT_CONNECTED = 5;
    public static final String STATUS_TEXT_NOT_CONNECTED = "Bağlanmamış";
    public static final int STATUS_NO_SMARTCARD_IN_READER = 6;
    public static final String STATUS_TEXT_NO_SMARTCARD_IN_READER = "Akıllı Kart Takılmamış";
    public static final int STATUS_INVALID_CERTIFICATE = 7;
    public static final String STATUS_TEXT_INVALID_CERTIFICATE = "AKIS Sertifikası Okunamadı";
    public static final int STATUS_CONNECTED = 8;
    public static final String STATUS_TEXT_CONNECTED = "Bağlanmış";

    /**
     * Identifiers for cardReaderTypeId; AcsCardReader sets SMARTCARD_READER_TYPE_ACS, whose value
     * is 2.
     */
    public static final int SMARTCARD_READER_TYPE_NONE = 0;
    public static final int SMARTCARD_READER_TYPE_UNIVERSAL = 1;
    public static final int SMARTCARD_READER_TYPE_ACS = 2;
    public static final int SMARTCARD_READER_TYPE_FEITIAN = 3;
    public static final int SMARTCARD_READER_TYPE_OMNIKEY = 4;
    public static final int SMARTCARD_READER_TYPE_VASCO = 5;

    /**
     * A new reader starts as type NONE, not connected, over USB, until a subclass or caller
     * changes these values; there is no setter for connectionType.
     */
    protected int cardReaderTypeId = SMARTCARD_READER_TYPE_NONE;
    protected int connectionStatus = STATUS_NOT_CONNECTED;
    protected int connectionType = CONNECTION_TYPE_USB;

    protected UsbManager usbManager;
    protected UsbDevice usbDevice;

    protected boolean hasPINReader = false;

    public int getCardReaderTypeId() {
        return cardReaderTypeId;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Reads the Android USB device path, so usbDevice must not be null here.
     */
    public String getDeviceName() {
        return usbDevice.getDeviceName();
    }

    public abstract String getReaderName();

    /**
     * Maps connectionStatus to its text; for example, 6 gives the no-card text, and any value
     * outside 5 to 8 yields an empty string, not null.
     */
    public String getStatusText() {
        String statusText = "";

        switch (connectionStatus) {
            case STATUS_NOT_CONNECTED:
                statusText = SmartCardReader.STATUS_TEXT_NOT_CONNECTED;
                break;
            case STATUS_CONNECTED:
                statusText = SmartCardReader.STATUS_TEXT_CONNECTED;
                break;
            case STATUS_NO_SMARTCARD_IN_READER:
                statusText = SmartCardReader.STATUS_TEXT_NO_SMARTCARD_IN_READER;
                break;
            case STATUS_INVALID_CERTIFICATE:
                statusText = SmartCardReader.STATUS_TEXT_INVALID_CERTIFICATE;
                break;
            default:
                break;
        }

        return statusText;
    }

    public boolean hasPINReader() {
        return hasPINReader;
    }

    public abstract void iccPowerOff() throws Exception;

    public abstract byte[] powerOn() throws Exception;

    /**
     * Implementations may return null on a transmit failure instead of throwing, as AcsCardReader
     * does.
     */
    public abstract ArkResponseAPDU sendAPDU(byte[] data) throws AldaRexException;

    public void setCardReaderTypeId(int cardReaderTypeId) {
        this.cardReaderTypeId = cardReaderTypeId;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setHasPINReader(boolean hasPINReader) {
        this.hasPINReader = hasPINReader;
    }
}
