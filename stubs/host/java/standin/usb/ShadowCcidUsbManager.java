/*
 * Stands in for the system's USB permission dialog: Robolectric's UsbManager shadow, plus
 * requestPermission keeping the caller's PendingIntent until the user answers
 * (answerPermissionRequest). As on a device, a package that already holds the permission is
 * answered at once, and one without it opens no connection (openDevice). Its answers and the
 * attach/detach broadcasts reach each registered receiver once, as the system delivers them
 * (sendBroadcast). Registered for every test in
 * src/test/resources/robolectric.properties.
 */
package standin.usb;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowCcidUsbManager extends ShadowUsbManager {

    private static final Map<String, PendingIntent> REQUESTS = new LinkedHashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (hasPermission(device)) {
            send(pi, device, true);
            return;
        }
        synchronized (REQUESTS) {
            REQUESTS.put(device.getDeviceName(), pi);
        }
    }

    /** As on a device: without the permission the system refuses the device, and null comes back. */
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }

    /** Names of the devices whose permission request waits for the user. */
    public static List<String> getPermissionRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS.keySet());
        }
    }

    /**
     * The user's answer to the device's waiting request: granted, the package gets the permission;
     * either way the requester's PendingIntent is sent with EXTRA_DEVICE and
     * EXTRA_PERMISSION_GRANTED. False when no request waits.
     */
    public static boolean answerPermissionRequest(Context context, UsbDevice device, boolean granted) {
        PendingIntent pi;
        synchronized (REQUESTS) {
            pi = REQUESTS.remove(device.getDeviceName());
        }
        if (pi == null) {
            return false;
        }
        if (granted) {
            ((ShadowUsbManager) Shadow.extract(context.getSystemService(Context.USB_SERVICE)))
                    .addOrUpdateUsbDevice(device, true);
        }
        send(pi, device, granted);
        return true;
    }

    private static void send(PendingIntent pi, UsbDevice device, boolean granted) {
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        if (Shadows.shadowOf(pi).isBroadcastIntent()) {
            Intent intent = new Intent(Shadows.shadowOf(pi).getSavedIntent());
            intent.fillIn(answer, 0);
            sendBroadcast(intent);
            return;
        }
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers a broadcast on the main looper as the system does: a registered receiver gets it
     * once however many of its filters match (Robolectric's own delivery calls it once a filter,
     * and UsbEventsListener registers itself again for every permission request).
     */
    public static void sendBroadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Set<BroadcastReceiver> reached = Collections.newSetFromMap(new IdentityHashMap<>());
        Handler main = new Handler(Looper.getMainLooper());
        for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (wrapper.getIntentFilter().match(app.getContentResolver(), intent, false, "standin") >= 0 && reached.add(receiver)) {
                main.post(() -> receiver.onReceive(wrapper.getContext(), intent));
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }
}
