/*
 * Drives a USB smart card reader through its CCID-class interface without device-specific framing.
 * Construction finds the CCID interface and its bulk endpoints, opens the device with up to five
 * tries and claims the interface. Each later operation wraps those endpoints and the connection in
 * a new ccid helper object. powerOn always sends a power-off and then a power-on, and runs a
 * protocol query when the ATR byte at index 2 is 0x97.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import com.quarivik.aldarex.android.cardReader.ccid.CcidApduTransceiver;
import com.quarivik.aldarex.android.cardReader.ccid.CcidPowerOff;
import com.quarivik.aldarex.android.cardReader.ccid.CcidPowerOn;
import com.quarivik.aldarex.android.cardReader.ccid.CcidProtocol;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

/**
 * Generic CCID Reader
 * 
 */
public final class GenericCcidCardReader extends SmartCardReader {


    /**
     * Names reported by the device, empty when absent, used by getReaderName.
     */
    private String manufacturer = "";
    private String product = "";

    private UsbEndpoint spareEndpoint = null;
    /**
     * Bulk IN and OUT endpoints from initialize; every helper receives both, together with the
     * connection.
     */
    private UsbEndpoint rxEndpoint = null;
    private UsbEndpoint txEndpoint = null;
    private UsbDeviceConnection connection = null;

    /**
     * usbManager and usbDevice must be set before initialize, which reads them; exceptions from
     * initialize leave the constructor.
     */
    public GenericCcidCardReader (UsbManager uManager, UsbDevice device) {

        this.usbManager = uManager;
        this.usbDevice = device;
        this.manufacturer = device.getManufacturerName() == null ? "" : device.getManufacturerName();
        this.product = device.getProductName() == null ? "" : device.getProductName();
        this.setCardType(ESIGNATURE_TOKEN);
        this.cardReaderTypeId = SMARTCARD_READER_TYPE_UNIVERSAL;


        initialize(); 
    }

    @Override
    public byte[] powerOn() {

        try {
            // A failing power-off is only logged, so power-on is tried anyway.
            iccPowerOff();
        }
        catch (Exception e) {
            Log.e("AldaRex - CCIDSmartCardReader", "Cannot power off the card reader");
        }

        CcidPowerOn powerOnCommand = new CcidPowerOn(this.rxEndpoint, this.txEndpoint, this.connection);
        // May be null; then no protocol query runs and null is returned.
        atr = powerOnCommand.powerOn();
        if (atr != null)
            new StringBuilder("ATR Value: ").append(OctetString.getHexString(atr, "utf-8"));
        // reset card 
        if (atr != null && atr[2] == (byte)0x97) {
            // Only the protocol query runs, and atr keeps the value from power-on.
            resetCard();
        }        

        return atr;

    }

    @Override
    public ArkResponseAPDU sendAPDU(byte[] capdu) throws AldaRexException {
        // The command goes unchanged to CcidApduTransceiver. Its exceptions propagate, and the
        // whole reply, status word included, becomes the response.
        CcidApduTransceiver transceiver = new CcidApduTransceiver(this.rxEndpoint, this.txEndpoint, this.connection);
        byte[] rawApdu = transceiver.transceive(capdu);

        ArkResponseAPDU apduResponse = new ArkResponseAPDU(rawApdu, rawApdu.length);

        new StringBuilder("").append(apduResponse.getSW());
        new StringBuilder("APDU is successful: ").append(apduResponse.isSuccessful());

        return apduResponse;
    }

    @Override
    public void iccPowerOff() throws Exception { 
        // Also called at the start of every powerOn.
        new CcidPowerOff(this.rxEndpoint, this.txEndpoint, this.connection).run();
    }

    @Override
    public String getReaderName() {
        // Returns "UNDEFINED" only for a null usbDevice; otherwise the two names joined by a
        // space.
        return (this.usbDevice == null) ? "UNDEFINED" : this.manufacturer + " " + this.product;
    }

    @Override
    public byte[] getAtr() {
        return atr;
    }

    /**
     * The reset is a protocol query whose result is discarded.
     */
    private void resetCard() {
        CcidProtocol protocolCommand = new CcidProtocol(this.rxEndpoint, this.txEndpoint, this.connection);
        protocolCommand.getProtocol();  
    }


    /**
     * Later bulk endpoints overwrite earlier ones of the same direction, and a missing direction
     * stays null.
     */
    private static Pair<UsbEndpoint, UsbEndpoint> findBulkEndpoints(UsbInterface usbInterface) { 
        UsbEndpoint rx = null;
        UsbEndpoint tx = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if(ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    rx = ep;
                } else if(ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    tx = ep;
                }
            }
        }
        return new Pair<>(rx, tx);
    }

    /**
     * Returns the first interface of the CCID smart card class, or null.
     */
    private UsbInterface findCcidInterface() { 
        for(int i = 0; i < this.usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = this.usbDevice.getInterface(i);
            if(intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return intf;
            }
        }

        return null;
    }

    /**
     * Finds the endpoints before opening the device, and claims the interface only once the
     * connection exists. Any exception is logged and rethrown to the constructor.
     */
    private void initialize() {
        try {            
            int ifCount = this.usbDevice.getInterfaceCount();
            UsbInterface smartCardInterface = findCcidInterface();
            int ifEndpointCount = smartCardInterface.getEndpointCount();
            Pair<UsbEndpoint, UsbEndpoint> endpoints = findBulkEndpoints(smartCardInterface);
            this.rxEndpoint = endpoints.first;
            this.txEndpoint = endpoints.second;
            if((this.rxEndpoint == null) || (this.txEndpoint == null)) {
                Log.e("AldaRex - CCIDSmartCardReader", "---- no bulk USB endpoint");
                throw new IllegalStateException("no bulk USB endpoint");
            }

            new StringBuilder("---> Tx Buffer Size: ").append(this.txEndpoint.getMaxPacketSize());
            new StringBuilder("---> Rx Buffer Size: ").append(this.rxEndpoint.getMaxPacketSize());

            // open device connection (obtain usb access), giving up after five tries or when interrupted
            this.connection = null; 
            int tries = 0;
            // Tries 0 to 4 pass the test, so there are at most five openDevice calls, each failure
            // followed by a one-second sleep.
            while (this.connection == null && tries++ < 5) {                
                this.connection = this.usbManager.openDevice(this.usbDevice);

                // make sure we have usb connection access and try again 1 sec later if we don't
                try {
                    if (this.connection == null) {
                        Thread.sleep(1000); 
                    }
                }
                catch (InterruptedException e) {
                    // Keeps the interrupt flag set and stops retrying; the null check below then
                    // throws.
                    Thread.currentThread().interrupt();
                    break;
                }

            }
            if (this.connection == null) {
                throw new IllegalStateException("Cannot open the USB device " + this.usbDevice.getDeviceName());
            }

            // claim interface "true" means we have exclusive access to the smartcard interface
            this.connection.claimInterface(smartCardInterface, true);

        }
        catch (Exception e) {
            Log.e("AldaRex - CCIDSmartCardReader", "Cannot initialize CCID Smartcard Reader", e);
            throw e;
        }
    }
}
