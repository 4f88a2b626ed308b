/*
 * Runs CheckDeviceTask against a local DeviceService that knows one reader serial and its holder,
 * pointing the task at it through DeviceService.URL_PROPERTY. check starts the task, waits for its
 * background work, then drains the main looper so the callback has stored its four arguments. A
 * known serial yields success, response code 0 and the QR code the service derives from serial and
 * holder. An unknown one yields failure, a nonzero code, the service's message and no QR code.
 */
package aldarex.com.enabizeimza.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.service.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class CheckDeviceTaskTest {

    private static final String SERIAL = "ACR3901U-S1-0001";
    private static final String HOLDER = "Ayşe Yılmaz";

    private DeviceService service;

    @Before
    public void startService() throws Exception {
        service = new DeviceService(Collections.singletonMap(SERIAL, HOLDER));
        service.start();
        System.setProperty(DeviceService.URL_PROPERTY, service.getDeviceCheckUrl());
    }

    @After
    public void stopService() {
        // Cleared before stopping so no later test inherits a URL to a stopped service.
        System.clearProperty(DeviceService.URL_PROPERTY);
        service.stop();
    }

    /**
     * Runs the task as the app does and returns what its callback got:
     * {isSuccessful, message, responseCode, qrCode}.
     */
    private static Object[] check(String serial) throws Exception {
        // A one-slot array lets the lambda store its result, since captured locals must be
        // effectively final.
        Object[][] result = new Object[1][];
        CheckDeviceTask task = new CheckDeviceTask(serial,
                (isSuccessful, output, responseCode, qrCode) -> result[0] = new Object[] {isSuccessful, output, responseCode, qrCode});
        task.execute();
        // Waits at most 30 seconds for the background part; the callback is delivered on the main
        // looper and may not have run yet.
        task.get(30, TimeUnit.SECONDS);
        // Runs the pending main-thread work, which includes the callback that fills result[0].
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null if the callback never ran, and the caller's indexing then fails the test.
        return result[0];
    }

    @Test
    public void aRegisteredReaderGetsItsQrCode() throws Exception {
        Object[] result = check(SERIAL);
        assertTrue((Boolean) result[0]);
        assertEquals(0, result[2]);
        assertEquals(DeviceService.qrCodeOf(SERIAL, HOLDER), result[3]);
    }

    @Test
    public void anUnknownReaderGetsTheServicesMessage() throws Exception {
        Object[] result = check("ACR3901U-S1-9999");
        assertFalse((Boolean) result[0]);
        assertNotEquals(0, result[2]);
        assertEquals("Cihaz kayıtlı değil: ACR3901U-S1-9999", result[1]);
        assertNull(result[3]);
    }
}
