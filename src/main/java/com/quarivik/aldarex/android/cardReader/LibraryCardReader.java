/*
 * Hands card access to a UsbTokenReader driver object instead of issuing CCID commands itself. The
 * constructor opens the driver, and powerOn and iccPowerOff set the powerState flag. sendAPDU runs
 * only when the last successful power call was powerOn. The driver reports results as int codes,
 * which this class turns into exceptions.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;
import com.usbtoken.reader.driver.UsbTokenReader;

public final class LibraryCardReader extends SmartCardReader {

    private UsbTokenReader libraryReader;
    /**
     * Null until the first successful power call; sendAPDU treats null the same as false.
     */
    private Boolean powerState;

    public LibraryCardReader (UsbManager uManager, UsbDevice device) throws Exception {
        
        this.usbManager = uManager;
        this.usbDevice=device;
        this.setCardType(ESIGNATURE_TOKEN);
        this.cardReaderTypeId=SMARTCARD_READER_TYPE_FEITIAN;
        
        this.initialize(); 
    }
    private void initialize() throws Exception {
        
        this.libraryReader = new UsbTokenReader(this.usbManager, this.usbDevice);
        // Any nonzero code from open is a failure and stops construction.
        if (this.libraryReader.open() != 0){
          throw new Exception("open device error");
          }
    }

    
    @Override
    public byte[] powerOn() throws Exception {
        
        if (this.libraryReader.powerOn() != 0) {
          throw new Exception("Power On Failed");
        }
        else {
          // The ATR is read from the driver after a successful power-on and kept for getAtr.
          atr = this.libraryReader.getAtr();
          new StringBuilder("").append(OctetString.getHexString(atr, "utf-8"));
          this.powerState = true;

          return atr;
        }
    }
    
    
    @Override
    public void iccPowerOff() throws Exception {
        
        // A nonzero code throws and leaves powerState unchanged.
        if (this.libraryReader.powerOff() != 0) {
            throw new Exception("Power On Failed");
          }
          else {

                this.powerState = false;  
          }
    }
    
    @Override
    public ArkResponseAPDU sendAPDU(byte[] commandAPDU) throws  AldaRexException {

        if (!Boolean.TRUE.equals(this.powerState)) {
            throw new AldaRexException("Power Off already");
          }

        new StringBuilder("APDU Request: ").append(OctetString.getHexString(commandAPDU, "utf-8"));
        // The driver writes the response length into index 0; index 1 is not read here.
        int[] responseLength = new int[2]; 
        byte[] rapdu = new byte[1024];
        int errCode = this.libraryReader.transmit(commandAPDU.length, commandAPDU, responseLength, rapdu);
        // Only these two codes throw. Any other code goes on and builds the response from
        // responseLength[0] bytes of the 1024-byte buffer.
        if (errCode == UsbTokenReader.ERROR_BUFFER_TOO_SMALL){
          throw new AldaRexException("receive buffer not enough");
        }
        else if (errCode  == UsbTokenReader.ERROR_TRANSMIT){
          throw new AldaRexException("trans apdu error");
        }
        new StringBuilder("Response Length: ").append(responseLength[0]);
        ArkResponseAPDU response = new ArkResponseAPDU(rapdu, responseLength[0]);        
        return response;
    }
    
    @Override
    public String getReaderName() {
          return this.libraryReader.getReaderName();
    }
      
    @Override
    public byte[] getAtr() {
        // Fetches the ATR from the driver only when none is stored, then keeps it.
        if (this.atr == null){
            this.atr = this.libraryReader.getAtr();
        }
        return this.atr;
    }


    
}
