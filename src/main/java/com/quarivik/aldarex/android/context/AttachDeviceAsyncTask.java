/*
 * Builds a SmartCardReader off the UI thread for a USB device whose permission was granted, adds
 * it to the context's shared list and then returns control to UsbEventsListener. doInBackground
 * runs attachDevices, and onPostExecute runs handleResult on the UI thread. handleResult calls
 * OnCompletedAttachingToDevice, so the listener either asks about the next queued device or fires
 * the callback. attachDevices returns null on every path, so the listener is told to move on even
 * when no reader was added.
 */
package com.quarivik.aldarex.android.context;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quarivik.aldarex.android.cardReader.AcsCardReader;
import com.quarivik.aldarex.android.cardReader.CcidCardReader;
import com.quarivik.aldarex.android.cardReader.GenericCcidCardReader;
import com.quarivik.aldarex.android.cardReader.LibraryCardReader;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.cardReader.VascoCardReader;

class AttachDeviceAsyncTask extends AsyncTask {
    private final AndroidSigningContext signingContext;

    private final AppCompatActivity activity;

    private final UsbManager usbManager;

    private final UsbEventsListener listener;

    /**
     * The last device whose reader was added; it is set just before the add and stays null if no
     * reader was added.
     */
    private UsbDevice attachedDevice;

    public AttachDeviceAsyncTask(AndroidSigningContext signingContext, AppCompatActivity activity, UsbManager usbManager, UsbEventsListener listener)
    {
        this.signingContext = signingContext;
        this.activity = activity;
        this.usbManager = usbManager;
        this.listener = listener;
    }

    /**
     * For each device it picks a reader class, powers the reader on, adds it to the list and gives
     * it a slot. An unsupported product, a construction failure or a power-on failure returns at
     * once, so any later devices in the array are not attached.
     */
    private Exception attachDevices(UsbDevice... devices) {
        UsbManager usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);

        if ((devices != null) && (devices.length > 0))
        {
            for (UsbDevice usbDevice : devices)
            {
                StringBuilder message = new StringBuilder("--> Attached to the ");
                message.append(usbDevice.getDeviceName()).append(" USB device");
                SmartCardReader cardReader;
                try
                {
                    // Pick the reader implementation by USB vendor and product ID
                    if (usbDevice.getVendorId() == 2414)
                    {
                        // Products 1564 and 1578 of this vendor get GenericCcidCardReader; every
                        // other product of the vendor gets LibraryCardReader.
                        if ((usbDevice.getProductId() == 1564) || (usbDevice.getProductId() == 1578))
                        {
                            cardReader = new GenericCcidCardReader(usbManager, usbDevice);
                        }
                        else {
                            cardReader = new LibraryCardReader(usbManager, usbDevice);
                        }
                    } else if (usbDevice.getVendorId() == 1839)
                    {
                        // All three branches build AcsCardReader, so every product of this vendor
                        // gets that class.
                        if (usbDevice.getProductId() == 37068)
                        {
                            cardReader = new AcsCardReader(usbManager, usbDevice);
                        }
                        else if (usbDevice.getProductId() == 45312)
                        {
                            cardReader = new AcsCardReader(usbManager, usbDevice);
                        }
                        else {
                            cardReader = new AcsCardReader(usbManager, usbDevice);
                        }
                    } else if (usbDevice.getVendorId() == 6724)
                    {
                        // Only products 1 and 2336 are accepted; any other product ends the call
                        // with no reader added.
                        if ((usbDevice.getProductId() == 1) || (usbDevice.getProductId() == 2336))
                        {
                            cardReader = new VascoCardReader(usbManager, usbDevice);
                        }
                        else
                        {
                            return null;
                        }

                    }
                    else if (usbDevice.getVendorId() == 1899)
                    {
                        // Devices of this vendor are never attached.
                        return null;
                    } else
                    {
                        StringBuilder builder = new StringBuilder("Smartcard reader with ");
                        builder.append("Vendor ID ").append(usbDevice.getVendorId());
                        builder.append(" ");
                        builder.append("Product ID ");
                        builder.append(usbDevice.getProductId());
                        builder.append(" ");
                        builder.append("is not supported by AldaRex Android API. Please contact with AldaRex team via support@signing-vendor.example");
                        // Any vendor not matched above falls back to CcidCardReader.
                        cardReader = new CcidCardReader(usbManager, usbDevice);
                    }
                } catch (Exception e) {
                    Log.e("AldaRex - AttachDeviceAsyncTask", "Cannot initialize SmartCard Reader " + usbDevice);
                    return null;
                }
                try {
                    // A null from powerOn does not stop the attach; the reader is still added
                    // below, with the no-card status.
                    if (cardReader.powerOn() == null)
                    {
                        cardReader.setConnectionStatus(SmartCardReader.STATUS_NO_SMARTCARD_IN_READER);
                    }
                }
                catch (Exception e) {
                    Log.e("AldaRex - AttachDeviceAsyncTask", "Cannot power on SmartCard Reader " + usbDevice, e);
                    // The return skips the add below, so a reader that fails to power on never
                    // reaches the list.
                    cardReader.setConnectionStatus(SmartCardReader.STATUS_INVALID_CERTIFICATE);
                    return null;
                }
                this.attachedDevice = usbDevice;
                // The reader is added before its slot is worked out, so the loop below skips it by
                // identity.
                this.signingContext.listConnectedSmartCards().add(cardReader);
                // Slot ID is one past the highest slot of the other listed readers, so it never
                // repeats the slot of a reader still connected; removing a reader renumbers none.
                int slotID = 0;
                for (SmartCardReader listed : this.signingContext.listConnectedSmartCards()) {
                    if (listed != cardReader) {
                        // Example: with other readers at slots 0 and 2, slotID ends at 3; with no
                        // other reader it stays 0.
                        slotID = Math.max(slotID, listed.getSlotID() + 1);
                    }
                }
                cardReader.setSlotID(slotID);
                // Keeps the no-card status set above; any other status, including one the reader
                // set itself, becomes connected.
                if (cardReader.getConnectionStatus() != SmartCardReader.STATUS_NO_SMARTCARD_IN_READER) {
                    cardReader.setConnectionStatus(SmartCardReader.STATUS_CONNECTED);
                }
            }

        }
        return null;
    }

    /**
     * Runs on the UI thread through onPostExecute. ex is always null here, so the listener is
     * always told to continue.
     */
    private void handleResult(Exception ex) {
        if (ex != null) {
            return;
        }
        this.listener.OnCompletedAttachingToDevice(this.attachedDevice);
    }

    /**
     * The listener passes a UsbDevice[] as the single execute argument, so the raw varargs array
     * really is a UsbDevice[]. Calling execute(device) would build an Object[] and make this cast
     * throw ClassCastException.
     */
    @Override
    protected Object doInBackground(Object[] devices) {
        return attachDevices((UsbDevice[]) devices);
    }

    @Override
    protected void onPostExecute(Object ex) {
        handleResult((Exception) ex);
    }
}
