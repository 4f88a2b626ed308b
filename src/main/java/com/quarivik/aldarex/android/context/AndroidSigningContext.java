/*
 * Keeps one shared list of connected smart card readers and reports it to a callback supplied by
 * the caller. registerListeners stores the activity and callback. It then registers a
 * UsbEventsListener for permission, attach and detach broadcasts and at once asks for access to
 * every USB device present. That listener and AttachDeviceAsyncTask then fill the list and fire
 * the callback. registerListeners must run before refreshConnectedSmartCards,
 * askUserPermissionForAccessingUsbDevice or OnStatusChanged, because those use the activity,
 * callback and listener it sets. Detach events remove readers by device name, and BLE readers are
 * added directly.
 */
package com.quarivik.aldarex.android.context;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.handler.BaseSmartCardHandler;
import com.quarivik.aldarex.android.struc.AldaRexCallback;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidSigningContext extends BaseSmartCardHandler {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AndroidSigningContext instance;

    /**
     * Set by registerListeners and cleared by unregisterListeners; refreshConnectedSmartCards
     * throws while it is false.
     */
    private boolean listenersRegistered = false;

    /**
     * Receives the whole reader list on every report; protected so UsbEventsListener, in the same
     * package, can call it directly.
     */
    protected AldaRexCallback callback;

    // Written by AttachDeviceAsyncTask's background thread while the UI thread reads and prunes it
    private List<SmartCardReader> connectedReaders = new CopyOnWriteArrayList<>();

    private AppCompatActivity activity;

    private UsbEventsListener usbEventsListener;

    /**
     * Private so that instances come only from getInstance.
     */
    private AndroidSigningContext() {

    }

    public static AndroidSigningContext getInstance() {
        if (instance == null) {
            instance = new AndroidSigningContext();
        }
        return instance;
    }

    /**
     * The changed reader is not passed on; the whole list is reported instead. The call is posted
     * through the activity so the callback runs on the UI thread even when this is called from
     * another thread.
     */
    public void OnStatusChanged(SmartCardReader cardReader) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.callback(connectedReaders);
            }
        });
    }

    /**
     * Matches by device name and removes at most the first match. The callback fires even when no
     * reader matched, but not when the list is empty, because of the early return.
     */
    protected final void removeDevice(UsbDevice device)
    {
        if ((connectedReaders == null) || connectedReaders.isEmpty())
        {
            return;
        }
        // A CopyOnWriteArrayList iterator walks a snapshot, so removing inside this loop does not
        // throw ConcurrentModificationException.
        for (SmartCardReader smartCard : connectedReaders)
        {
            if (smartCard.getDeviceName().equals(device.getDeviceName()))
            {
                StringBuilder message = new StringBuilder("Removing device ");
                message.append(device.getDeviceName()).append(" from connected devices");
                connectedReaders.remove(smartCard);
                break;
            }
        }
        callback.callback(connectedReaders);
    }

    /**
     * Skips a reader whose device name is already listed. Unlike the USB path, it sets no slot ID
     * and fires no callback.
     */
    public void addBLESmartCardReader(SmartCardReader bleCardReader)
    {
        boolean deviceHasAlreadyAttached = false;

        for (int i = 0; i < this.connectedReaders.size(); i++) {
            SmartCardReader device = this.connectedReaders.get(i);
            if (bleCardReader.getDeviceName().equals(device.getDeviceName()))
            {
                deviceHasAlreadyAttached = true;
                break;
            }
        }

        if (!deviceHasAlreadyAttached)
        {
            this.connectedReaders.add(bleCardReader);
        }
    }

    /**
     * Needs registerListeners first, because usbEventsListener is created there.
     */
    public void askUserPermissionForAccessingUsbDevice(UsbDevice device)
    {
        this.usbEventsListener.askUserPermissionForAccessingUsbDevice(device);
    }

    /**
     * Returns the live list, not a copy; AttachDeviceAsyncTask appends to it directly and reads
     * the listed slot IDs to assign a new one.
     */
    public List<SmartCardReader> listConnectedSmartCards() {
        return this.connectedReaders;
    }

    public void refreshConnectedSmartCards() throws Exception {
        // The list is replaced before the registration check, so even a failing call leaves it
        // empty. The readers are rebuilt through the permission chain, which fires the callback
        // when done; with no USB device present it fires at once, with the empty list.
        this.connectedReaders = new CopyOnWriteArrayList<>();
        if (!listenersRegistered) {
            Log.e("AndroidSigningContext", "Cannot refresh the list of connected smartcards without event registration. Please first call method registerListeners before calling this method.");
            throw new Exception("Cannot refresh the list of connected smartcards without event registration. Please first call method registerListeners before calling this method.");
        }
        UsbManager usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        int numberOfDevices = usbManager.getDeviceList().values().size();
        StringBuilder message = new StringBuilder();
        message.append("Number of devices connected: ").append(numberOfDevices);

        if (usbDevices.isEmpty()) {
            this.callback.callback(connectedReaders);
        } else {
            this.usbEventsListener.askUserPermissionForAllUsbDevices();
        }
    }

    /**
     * The activity and callback are replaced before any earlier listener is unregistered. Any
     * failure while unregistering is logged and then ignored.
     */
    public void registerListeners(AppCompatActivity activity, AldaRexCallback callback) {
        this.activity = activity;
        this.callback = callback;
        try {
            if (this.listenersRegistered) {
                unregisterListeners();
            }
        } catch (Exception e) {
            Log.e("AndroidSigningContext", "Experienced a problem trying to unregister the listeners");
        }

        Intent permissionIntent = new Intent("com.aldarex.arksignoid.USB_PERMISSION");
        permissionIntent.setPackage(this.activity.getPackageName());
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.activity, 0, permissionIntent, 0);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aldarex.arksignoid.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        // A fresh listener starts with an empty pending queue, but its attaching flag is static
        // and so is shared with any earlier listener.
        this.usbEventsListener = new UsbEventsListener(this, activity);
        this.activity.registerReceiver(this.usbEventsListener, intentFilter);
        // Starts the permission chain for all present devices; the callback fires when the chain
        // ends, or at once if no device is present.
        this.usbEventsListener.askUserPermissionForAllUsbDevices();
        this.listenersRegistered = true;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if this receiver is not registered with
     * the activity, so this needs a prior registerListeners.
     */
    public void unregisterListeners()
    {
        this.activity.unregisterReceiver(this.usbEventsListener);
        this.listenersRegistered = false;
    }
}
