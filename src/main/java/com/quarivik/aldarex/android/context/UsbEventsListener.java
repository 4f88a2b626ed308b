/*
 * Receives USB attach, detach and permission broadcasts and asks for permission for one device at
 * a time. Devices that arrive while a request is in progress wait in a queue. A granted permission
 * starts AttachDeviceAsyncTask, and a denial calls OnRejectedAttachingToDevice. Both completion
 * paths take the next queued device, or, when none is left, clear attaching and pass the context's
 * reader list to its callback. Detach broadcasts go to the context's removeDevice.
 */
package com.quarivik.aldarex.android.context;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbEventsListener extends BroadcastReceiver {
    private final AndroidSigningContext signingContext;

    private final AppCompatActivity activity;

    // True while a device is being asked for permission or attached; further devices wait in pendingDevices
    private static boolean attaching = false;

    /**
     * FIFO queue: devices are appended at the end and taken from index 0. Duplicates are not
     * filtered, so a device queued twice is asked about twice.
     */
    private List<UsbDevice> pendingDevices = new ArrayList<>();


    public UsbEventsListener(AndroidSigningContext signingContext, AppCompatActivity activity) {
        this.signingContext = signingContext;
        this.activity = activity;
    }

    /**
     * Called after each attach task. It keeps attaching true while queued devices remain, and it
     * reports the list only once the queue is empty.
     */
    public void OnCompletedAttachingToDevice(UsbDevice device) {
        if ((pendingDevices == null) || (pendingDevices.size() == 0))
        {
            attaching = false;
            this.signingContext.callback.callback(this.signingContext.listConnectedSmartCards());
        }
        else
        {
            attaching = true;
            UsbDevice next = pendingDevices.get(0);
            pendingDevices.remove(0);
            askUserPermissionForAccessingUsbDevice(next);
        }
    }

    /**
     * Same step after a denial, so a refused device does not stall the devices queued behind it.
     */
    public void OnRejectedAttachingToDevice(UsbDevice device)
    {
        if ((this.pendingDevices == null) || (this.pendingDevices.size() == 0))
        {
            attaching = false;
            this.signingContext.callback.callback(this.signingContext.listConnectedSmartCards());
        }
        else
        {
            attaching = true;
            UsbDevice next = this.pendingDevices.get(0);
            this.pendingDevices.remove(0);
            askUserPermissionForAccessingUsbDevice(next);
        }
    }

    /**
     * Registers this receiver with the activity again for permission and detach actions, then asks
     * UsbManager. The answer comes later as a permission broadcast handled in onReceive, not as a
     * return value.
     */
    public void askUserPermissionForAccessingUsbDevice(UsbDevice device) {
        UsbManager usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        StringBuilder message = new StringBuilder();
        message.append("Trying to attach ").append(device.getDeviceName()).append(" USB device");
        Intent permissionIntent = new Intent("com.aldarex.arksignoid.USB_PERMISSION");
        permissionIntent.setPackage(this.activity.getPackageName());
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.activity, 0, permissionIntent, 0);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aldarex.arksignoid.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        activity.registerReceiver(this, intentFilter);
        usbManager.requestPermission(device, mPermissionIntent);
    }

    /**
     * With no device present it reports the list at once. Otherwise it asks about the first device
     * in HashMap iteration order and queues the rest, and the chain works through them.
     */
    public void askUserPermissionForAllUsbDevices() {
        UsbManager usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> connectedDeviceList = usbManager.getDeviceList();
        if ((connectedDeviceList == null) || connectedDeviceList.isEmpty())
        {
            attaching = false;
            this.signingContext.callback.callback(this.signingContext.listConnectedSmartCards());
        }
        else
        {
            attaching = true;
            Iterator<UsbDevice> iterator = connectedDeviceList.values().iterator();
            askUserPermissionForAccessingUsbDevice(iterator.next());
            while (iterator.hasNext())
            {
                this.pendingDevices.add(iterator.next());
            }
        }
}

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbManager usbManager;
        usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        // A new task is built for each broadcast because an AsyncTask can execute only once; it
        // only runs when permission is granted.
        final AttachDeviceAsyncTask task = new AttachDeviceAsyncTask(this.signingContext, this.activity, usbManager, this);
        String action = intent.getAction();
        // "device" and "permission" are the key values of UsbManager.EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED.
        UsbDevice device = intent.getParcelableExtra("device");
        // Broadcasts that carry no action or no device are ignored.
        if (action == null || device == null) {
            return;
        }
        if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            // Starts a request only when none is in progress; otherwise the device waits in the
            // queue.
            if (!attaching) {
                attaching = true;
                askUserPermissionForAccessingUsbDevice(device);
            } else {
                pendingDevices.add(device);
            }
        } else if (action.equals("com.aldarex.arksignoid.USB_PERMISSION")) {
            synchronized (this) {
                // Both the granted extra and hasPermission must hold before the attach task
                // starts; the task then calls OnCompletedAttachingToDevice on the UI thread.
                if (intent.getBooleanExtra("permission", false)) {
                    if (device != null && usbManager.hasPermission(device)) {
                        StringBuilder message = new StringBuilder();
                        message.append("Attaching to the USB device ").append(device.getDeviceName());
                        task.execute(new UsbDevice[]{device});
                    }
                } else {
                    StringBuilder builder = new StringBuilder("Permission denied for device ");
                    builder.append(device.getDeviceName());
                    Log.e("AldaRex - UsbEventsListener", builder.toString());
                    // A denial moves the chain on to the next queued device.
                    OnRejectedAttachingToDevice(device);
                }
            }
        } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            synchronized (this) {
                StringBuilder message = new StringBuilder("USB device ");
                message.append(device.getDeviceName());
                message.append(" is detached");
                // removeDevice fires the callback whenever the list was not empty.
                this.signingContext.removeDevice(device);
            }
        }
    }

}
