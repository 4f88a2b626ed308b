package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: what a caller of the signing library does, run under Robolectric with
 * the stand-ins. Each part runs when its settings are given on the command line (-Dname=value):
 * <ul>
 * <li>USB reader: example.usb=vendorId:productId[:level], example.pin, example.text</li>
 * <li>mobile signature: example.operator (turkcell, aveal, vodafone), example.phone, example.text,
 * example.knownPhones (the gateway's subscribers, comma-separated)</li>
 * <li>device check: example.serial, example.registeredSerials (serial=holder, comma-separated)</li>
 * <li>BLE reader management: example.ble=true</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        if (setting("example.usb") != null) {
            UsbReaderExample.run();
        }
        if (setting("example.operator") != null) {
            MobileSignatureExample.run();
        }
        if (setting("example.serial") != null) {
            DeviceCheckExample.run();
        }
        if (setting("example.ble") != null) {
            BleReaderExample.run();
        }
    }

    static String setting(String name) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? null : value;
    }

    static String setting(String name, String defaultValue) {
        String value = setting(name);
        return value == null ? defaultValue : value;
    }
}
