/*
 * Starts a local device service that maps reader serials to holders, points the device-check URL
 * system property at it for the length of the run, and runs CheckDeviceTask for the configured
 * serial. It then prints the four values the task's callback receives. The previous property value
 * is put back and the service stopped even when the task fails.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import aldarex.com.enabizeimza.tasks.CheckDeviceTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.service.DeviceService;

/**
 * Device check: asks the device service stand-in about a reader's serial number through
 * CheckDeviceTask, as the app does, and prints what the task hands back.
 */
class DeviceCheckExample {

    static void run() throws Exception {
        String serial = LibraryExample.setting("example.serial");
        // Entries are "serial=holder" pairs separated by commas, and both sides are trimmed. An
        // entry with no '=' or with '=' first is skipped, so "A=x, B, =y" yields only A→x. A
        // repeated serial keeps its first position but takes the later holder.
        String registered = LibraryExample.setting("example.registeredSerials", "ACR3901U-S1-0001=Ayşe Yılmaz");
        Map<String, String> registrations = new LinkedHashMap<>();
        for (String entry : registered.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                registrations.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        System.out.println("== Device check: serial " + serial);

        DeviceService service = new DeviceService(registrations);
        service.start();
        // The old value is kept so the finally block can restore it, or clear the property if it
        // was unset, and later code reading the property is left unchanged.
        String previousUrl = System.getProperty(DeviceService.URL_PROPERTY);
        System.setProperty(DeviceService.URL_PROPERTY, service.getDeviceCheckUrl());
        try {
            // A one-element array, because the lambda can only capture effectively final locals
            // but must record that it ran.
            final boolean[] called = {false};
            CheckDeviceTask task = new CheckDeviceTask(serial, (isSuccessful, output, responseCode, qrCode) -> {
                called[0] = true;
                System.out.println("Successful: " + isSuccessful);
                System.out.println("Response code: " + responseCode);
                System.out.println("QR code: " + qrCode);
                System.out.println("Message: " + output);
            });
            task.execute();
            // Waits at most 30 s for the task's background work and throws if it takes longer.
            task.get(30, TimeUnit.SECONDS);
            // Runs what the task left queued on the main looper before called[0] is read, so a
            // callback delivered there is not missed.
            shadowOf(Looper.getMainLooper()).idle();
            if (!called[0]) {
                System.out.println("The task handed back nothing");
            }
        } finally {
            if (previousUrl == null) {
                System.clearProperty(DeviceService.URL_PROPERTY);
            } else {
                System.setProperty(DeviceService.URL_PROPERTY, previousUrl);
            }
            service.stop();
        }
    }
}
