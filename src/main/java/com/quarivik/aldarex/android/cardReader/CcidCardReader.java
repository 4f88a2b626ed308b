/*
 * Drives a USB smart card reader through its CCID-class interface, adding extra framing for the
 * device with vendor ID 0x072F and product ID 0x90CC. The constructor records the device and its
 * names, then initialize picks the CCID interface and its bulk endpoints, opens a connection with
 * retries and claims the interface. powerOn, sendAPDU and resetCard each build short-lived ccid
 * helper objects over the same rxEndpoint, txEndpoint and connection, so they rely on initialize
 * having succeeded. powerOn stores the card's ATR in the inherited atr field, and getAtr returns
 * that field.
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
import com.quarivik.aldarex.android.cardReader.ccid.CcidPowerOn;
import com.quarivik.aldarex.android.cardReader.ccid.CcidProtocol;
import com.quarivik.aldarex.android.cardReader.ccid.CcidTransport;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayOutputStream;

/**
 * CCID reader with special handling for the device with vendor ID 0x072F and product ID 0x90CC.
 */
public final class CcidCardReader extends SmartCardReader {


    /**
     * Names reported by the device, or empty strings when it reports none; getReaderName joins
     * them with one space.
     */
    private String manufacturer="";
    private String product="";


    private UsbEndpoint spareEndpoint = null;
    /**
     * Bulk IN endpoint (device to host) chosen by initialize; every ccid helper here receives it
     * together with txEndpoint.
     */
    private UsbEndpoint rxEndpoint = null;
    private UsbEndpoint txEndpoint = null;
    /**
     * Connection opened by initialize, which also claims the smart card interface on it; every
     * helper object this class creates shares it.
     */
    private UsbDeviceConnection connection = null;


    /**
     * Sets usbManager and usbDevice before initialize, because initialize reads both. Any
     * exception from initialize leaves the constructor, so no reader is returned without a
     * connection.
     */
    public CcidCardReader (UsbManager uManager, UsbDevice device) {
               
        usbManager = uManager;
        usbDevice = device;
        manufacturer = device.getManufacturerName() == null ? "" : device.getManufacturerName();
        product = device.getProductName() == null ? "" : device.getProductName();
        setCardType(ESIGNATURE_TOKEN);
        cardReaderTypeId=SMARTCARD_READER_TYPE_UNIVERSAL;

        
        initialize(); 
    }
    
    /**
     * Sends a power-on through CcidPowerOn and keeps the ATR it returns, which may be null. When
     * the ATR byte at index 2 is 0x97, resetCard runs a protocol query; on the 0x072F/0x90CC
     * device two empty exchanges surround that query. No power-off is sent first.
     */
    @Override
    public byte[] powerOn() {
       
        CcidPowerOn powerOnCommand = new CcidPowerOn(this.rxEndpoint, this.txEndpoint, this.connection);
        atr = powerOnCommand.powerOn();
        if (atr != null) {
            new StringBuilder("ATR Value: ").append(OctetString.getHexString(atr, "utf-8"));
        }
        // reset card 
        if (atr != null && atr[2] == (byte)0x97) { 
            // A failure in either empty exchange is only logged, so the protocol query and the
            // second exchange still run.
            if((usbDevice.getVendorId() == 0x072F) && (usbDevice.getProductId() == 0x90cc)) {
                // this device gets an empty vendor command before and after the reset
                try {                                                    
                    CcidTransport cTransport = new CcidTransport(this.rxEndpoint, this.txEndpoint, this.connection);
                    byte[] emptyCommand = {};
                    cTransport.acsExchangeWithLength(emptyCommand);  
                }
                catch (Exception e) {
                    Log.e("AldaRex - CCIDSmartCardReader", "Cannot send Xfr Block", e);                    
                }

            	
            	resetCard();
            	
            	try {
                    CcidTransport cTransport = new CcidTransport(this.rxEndpoint, this.txEndpoint, this.connection);
                    byte[] emptyCommand = {};
                    cTransport.acsExchangeWithLength(emptyCommand);  
                }
                catch (Exception e){
                    Log.e("AldaRex - CCIDSmartCardReader", "Cannot send Xfr Block", e);
                }                
            }
                else {               
                	resetCard();
                }
        }        

        // Null when power-on gave no ATR; the reset branch is then skipped.
        return atr;
            
    }


    /**
     * On the 0x072F/0x90CC device the command gets a three-byte header and goes through
     * tpduExchange, and the last byte of the reply is dropped. Other devices pass the command
     * unchanged to CcidApduTransceiver. On the special path every exception is logged and
     * swallowed. The caller then gets null if the failure came before the first response was
     * built, or the untrimmed first response if it came later.
     */
    @Override
    public ArkResponseAPDU sendAPDU(byte[] commandAPDU) throws AldaRexException {

        ArkResponseAPDU response = null;

        if ((this.usbDevice.getVendorId() == 0x072F) && (this.usbDevice.getProductId() == 0x90cc)) {

            try {

                // For this reader the command is prefixed with two zero bytes and one length byte

                int apduLength = commandAPDU.length;
                ByteArrayOutputStream cApduStream = new ByteArrayOutputStream();
                byte[] temp = new byte[3];

                temp[0] = (byte)0x00;
                temp[1] = (byte)0x00;
                // The length is cast to a byte, so only 0 to 255 fit. For example, a 5-byte
                // command becomes 00 00 05 followed by its five bytes.
                temp[2] = (byte)apduLength;

                cApduStream.write(temp);
                cApduStream.write(commandAPDU);
                byte[] tpduBlock = cApduStream.toByteArray();

                CcidTransport cTransport = new CcidTransport(this.rxEndpoint, this.txEndpoint, this.connection);

                byte[] rApduBlock = cTransport.tpduExchange(tpduBlock);
                response = new ArkResponseAPDU(rApduBlock, rApduBlock.length);
                       
                // A status word of FE 3E triggers an empty acsExchange, and its reply replaces the
                // first one before the trim below.
                if ((response.getSW1() == (byte)0xFE) && (response.getSW2() == (byte)0x3E)){
                    byte[] emptyCApduBlock = {};
                    rApduBlock = new CcidTransport(this.rxEndpoint, this.txEndpoint, this.connection).acsExchange(emptyCApduBlock);
                }
            
                // the last byte of the reply is not part of the response APDU => remove it

                ByteArrayOutputStream r_apduStream = new ByteArrayOutputStream();
                // Keeps length minus one bytes, so a reply 90 00 XX becomes 90 00. An empty reply
                // gives a length of -1, write throws, and the catch below logs it.
                r_apduStream.write(rApduBlock, 0, rApduBlock.length-1);
                rApduBlock = r_apduStream.toByteArray();
                                
                response = new ArkResponseAPDU(rApduBlock, rApduBlock.length);
                new StringBuilder("").append(response.getSW());
                new StringBuilder("APDU is successful: ").append(response.isSuccessful());            
            }

            catch (Exception e){
                Log.e("AldaRex - CCIDSmartCardReader", "Cannot process data", e);
            }
        }
            
        else {
            
            // Exceptions here are not caught and reach the caller; the whole reply, status word
            // included, becomes the response.
            CcidApduTransceiver apduTransceiver = new CcidApduTransceiver(this.rxEndpoint, this.txEndpoint, this.connection);
            byte[] rApduBlock = apduTransceiver.transceive(commandAPDU);
            response = new ArkResponseAPDU(rApduBlock, rApduBlock.length);
    
            new StringBuilder("").append(response.getSW());
            new StringBuilder("APDU is successful: ").append(response.isSuccessful());
        }
        
        return response;
        
    }
    
    /**
     * Empty, and powerOn does not call it, unlike the other CCID readers.
     */
    @Override
    public void iccPowerOff() throws Exception {
        // nothing to do for this reader
    }


    @Override
    public String getReaderName() {
           // Returns "UNDEFINED" only when usbDevice is null; a device that reports no names
           // yields a single space.
           return (this.usbDevice == null) ? "UNDEFINED" : this.manufacturer + " " + this.product;
    }

    @Override
    public byte[] getAtr() {
        return atr;
    }
    
    /**
     * Reset card => Check the protocol
     */
    private void resetCard() {
        // The whole reset is this protocol query, and its result is not kept.
        CcidProtocol protocolCommand = new CcidProtocol(this.rxEndpoint, this.txEndpoint, this.connection);
        protocolCommand.getProtocol();
    }

    /**
     * Keeps bulk endpoints by direction, and a later one overwrites an earlier one of the same
     * direction. A direction with no bulk endpoint stays null in the pair.
     */
    private  static Pair<UsbEndpoint, UsbEndpoint> findBulkEndpoints(UsbInterface usbInterface) {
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
     * Returns the first interface of the CCID smart card class, or null when the device has none.
     */
    private UsbInterface findCcidInterface() {
        for(int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if(intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return intf;
            }
        }
        return null;
    }

    
    /**
     * Finds the interface and its bulk endpoints, then opens the device, then claims the interface
     * on that connection. Every exception is logged and rethrown, so the constructor fails with
     * it.
     */
    private void initialize() {
        try {            
            int ifCount = usbDevice.getInterfaceCount();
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
            // The post-increment test passes for tries 0 to 4, so openDevice runs at most five
            // times. Each failed call, the fifth included, is followed by a one-second sleep.
            while (this.connection == null && tries++ < 5) {                
                this.connection = this.usbManager.openDevice(this.usbDevice);
                // make sure we have usb connection access and try again 1 sec later if we don't
                try {
                    if (this.connection == null) {
                        Thread.sleep(1000); 
                    }
                }
                catch (InterruptedException e) {
                    // Restores the thread's interrupt flag and leaves the loop with connection
                    // still null, so the check below throws.
                    Thread.currentThread().interrupt();
                    break;
                 }
            }
            if (this.connection == null) {
                throw new IllegalStateException("Cannot open the USB device " + usbDevice.getDeviceName());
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
