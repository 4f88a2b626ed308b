/*
 * Stands in for the kernel's USB device file behind android.hardware.usb.UsbDeviceConnection: a
 * Robolectric shadow that hands bulk OUT transfers to the CcidReaderModel of the connection's device
 * and fills bulk IN transfers with its answers; getRawDescriptors gives the model's descriptors.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowCcidUsbDeviceConnection {

    private static final Map<String, CcidReaderModel> MODELS = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    private final Set<Integer> claimed = new HashSet<>();
    private boolean closed;

    /** Connections to the model's device reach the model from now on. */
    public static void register(CcidReaderModel model) {
        MODELS.put(model.getDevice().getDeviceName(), model);
    }

    /** The device is gone: its connections fail. */
    public static void unregister(CcidReaderModel model) {
        MODELS.remove(model.getDevice().getDeviceName(), model);
    }

    @Resetter
    public static void reset() {
        MODELS.clear();
    }

    private CcidReaderModel model() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed || device == null ? null : MODELS.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (model() == null) {
            return false;
        }
        claimed.add(intf.getId());
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return claimed.remove(intf.getId());
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        CcidReaderModel model = model();
        return model == null ? null : model.getRawDescriptors();
    }

    @Implementation
    protected void close() {
        closed = true;
        claimed.clear();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (length < 0 || offset < 0 || offset + length > (buffer == null ? 0 : buffer.length)) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        CcidReaderModel model = model();
        if (model == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return model.bulkOut(buffer, offset, length);
        }
        return model.bulkIn(buffer, offset, length);
    }
}
