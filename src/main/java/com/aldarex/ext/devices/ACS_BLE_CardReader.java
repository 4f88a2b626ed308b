/*
 * Wraps a javax.smartcardio CardTerminal reached over Bluetooth LE as a SmartCardReader.
 * setCardTerminal must run before the name getters or powerOn. powerOn must run before sendAPDU,
 * since it opens the Card that sendAPDU and iccPowerOff use.
 */
package com.aldarex.ext.devices;

import com.obvario.smartcardio.BluetoothTerminalManager;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotPerformAPDUException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A smart card reader attached over Bluetooth LE. It has no USB device, so the terminal's name
 * stands for the device name.
 */
public class ACS_BLE_CardReader extends SmartCardReader {

    private BluetoothTerminalManager bluetoothTerminalManager;
    private CardTerminal cardTerminal;
    private Card card;

    public ACS_BLE_CardReader() {
        connectionType = CONNECTION_TYPE_BLE;
        cardReaderTypeId = SMARTCARD_READER_TYPE_ACS;
        setCardType(ESIGNATURE_TOKEN);
    }

    public void setBluetoothTerminalManager(BluetoothTerminalManager bluetoothTerminalManager) {
        this.bluetoothTerminalManager = bluetoothTerminalManager;
    }

    public void setCardTerminal(CardTerminal cardTerminal) {
        this.cardTerminal = cardTerminal;
    }

    @Override
    public String getDeviceName() {
        return cardTerminal.getName();
    }

    @Override
    public String getReaderName() {
        return cardTerminal.getName();
    }

    @Override
    public byte[] getAtr() {
        return atr;
    }

    @Override
    public byte[] powerOn() throws Exception {
        // The "*" protocol lets the terminal connect with whichever protocol the card offers.
        card = cardTerminal.connect("*");
        // The ATR is cached in the inherited field, so getAtr can return it without touching the
        // card.
        atr = card.getATR().getBytes();
        return atr;
    }

    @Override
    public void iccPowerOff() throws Exception {
        if (card != null) {
            // false leaves the card without a reset on disconnect, and clearing card makes a
            // repeated power-off do nothing.
            card.disconnect(false);
            card = null;
        }
    }

    @Override
    public ArkResponseAPDU sendAPDU(byte[] data) throws AldaRexException {
        try {
            ResponseAPDU response = card.getBasicChannel().transmit(new CommandAPDU(data));
            byte[] responseBytes = response.getBytes();
            // The whole response, data plus the two status bytes, is passed on with its full
            // length.
            return new ArkResponseAPDU(responseBytes, responseBytes.length);
        } catch (CardException | RuntimeException e) {
            throw new CannotPerformAPDUException("Cannot transmit APDU to BLE card reader", e);
        }
    }
}
