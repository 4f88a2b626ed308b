// Stand-in for the reader vendor's USB library (com.obvario.smartcard), which no registry serves:
// a small working CCID driver over the reader's bulk endpoints, with only the calls AcsCardReader
// makes. It speaks to readers of the short or extended APDU exchange level; a TPDU-level reader
// is refused at open.
package com.obvario.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class Reader {

    /** Actions of power(). */
    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    /** Protocol bits of setProtocol(). */
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    /** Slot states reported to the OnStateChangeListener when a card is taken out or put in. */
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static final int TIMEOUT = 10000;
    private static final int LEVEL_MASK = 0x00060000;

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private int maxBlock = 261;
    private byte sequence = 0;
    private byte[] atr;
    private int state = CARD_UNKNOWN;
    private OnStateChangeListener listener;

    public Reader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * Opens the device and claims its CCID interface.
     *
     * @throws IllegalArgumentException when the device is no APDU-level CCID reader or cannot be opened
     */
    public void open(UsbDevice device) {
        UsbInterface ccid = null;
        for (int i = 0; i < device.getInterfaceCount() && ccid == null; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                ccid = device.getInterface(i);
            }
        }
        if (ccid == null) {
            throw new IllegalArgumentException("Not a CCID reader: " + device.getDeviceName());
        }
        for (int i = 0; i < ccid.getEndpointCount(); i++) {
            UsbEndpoint ep = ccid.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = ep;
                } else {
                    bulkOut = ep;
                }
            }
        }
        connection = bulkIn == null || bulkOut == null ? null : usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(ccid, true)) {
            throw new IllegalArgumentException("Cannot open " + device.getDeviceName());
        }
        // CCID class descriptor: dwFeatures at 40, dwMaxCCIDMessageLength at 44
        byte[] raw = connection.getRawDescriptors();
        for (int i = 0; raw != null && i + 48 <= raw.length && raw[i] > 0; i += raw[i] & 0xFF) {
            if (raw[i + 1] == 0x21 && (raw[i] & 0xFF) >= 48) {
                if ((readInt(raw, i + 40) & LEVEL_MASK) == 0) {
                    connection.close();
                    throw new IllegalArgumentException("Not an APDU-level reader: " + device.getDeviceName());
                }
                maxBlock = readInt(raw, i + 44) - 10;
                break;
            }
        }
        this.device = device;
    }

    public String getReaderName() {
        return device == null ? null : device.getProductName();
    }

    /**
     * slotNum is ignored here and in power, setProtocol and transmit, so this stub drives a single
     * slot, whereas the vendor library acts on the slot number it is given.
     */
    public byte[] getAtr(int slotNum) {
        return atr;
    }

    /**
     * CARD_POWER_DOWN switches the card off (null); a reset powers it and returns its ATR.
     */
    public byte[] power(int slotNum, int action) {
        if (action == CARD_POWER_DOWN) {
            exchange(0x63, 0, 0, new byte[0]);
            atr = null;
            return null;
        }
        if (action != CARD_COLD_RESET && action != CARD_WARM_RESET) {
            throw new IllegalArgumentException("Unknown power action " + action);
        }
        atr = data(exchange(0x62, 0, 0, new byte[0]));
        return atr;
    }

    /**
     * Picks T=1 when the ATR offers it and the caller allows it, else T=0, and gives the reader the
     * card's parameters. Returns the protocol bit chosen.
     */
    public int setProtocol(int slotNum, int preferredProtocols) {
        if (atr == null) {
            throw new IllegalStateException("The card is not powered");
        }
        int offered = 0;
        int ta1 = 0x11;
        int y = atr.length > 1 ? atr[1] & 0xF0 : 0;
        for (int i = 2, level = 1; y != 0 && i <= atr.length; level++) {
            if ((y & 0x10) != 0 && level == 1 && i < atr.length) {
                ta1 = atr[i] & 0xFF;
            }
            i += Integer.bitCount(y & 0x70);
            if ((y & 0x80) == 0 || i >= atr.length) {
                break;
            }
            offered |= 1 << (atr[i] & 0x0F);
            y = atr[i++] & 0xF0;
        }
        if (offered == 0) {
            offered = 1;
        }
        boolean t1 = (offered & 2) != 0 && (preferredProtocols & PROTOCOL_T1) != 0;
        if (!t1 && ((offered & 1) == 0 || (preferredProtocols & PROTOCOL_T0) == 0)) {
            throw new IllegalArgumentException("The card offers none of the protocols " + preferredProtocols);
        }
        byte[] parameters = t1 ? new byte[]{(byte) ta1, 0x10, 0x00, 0x4D, 0x00, (byte) 0xFE, 0x00}
                : new byte[]{(byte) ta1, 0x00, 0x00, 0x0A, 0x00};
        exchange(0x61, t1 ? 1 : 0, 0, parameters);
        return t1 ? PROTOCOL_T1 : PROTOCOL_T0;
    }

    /**
     * Sends an APDU and copies the card's answer (status word included) into response.
     *
     * @return the answer's length
     */
    public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength) {
        byte[] answer;
        if (commandLength <= maxBlock) {
            answer = exchange(0x6F, 0, 0, copy(command, 0, commandLength));
        } else {
            // extended APDU in blocks: 1 first, 3 middle, 2 last
            int offset = 0;
            do {
                int n = Math.min(maxBlock, commandLength - offset);
                int level = offset == 0 ? 1 : offset + n < commandLength ? 3 : 2;
                answer = exchange(0x6F, 0, level, copy(command, offset, n));
                offset += n;
            } while (offset < commandLength);
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(answer, 10, answer.length - 10);
        // bChainParameter 1 or 3: more of the answer follows
        while (answer[9] == 1 || answer[9] == 3) {
            answer = exchange(0x6F, 0, 0x10, new byte[0]);
            whole.write(answer, 10, answer.length - 10);
        }
        if (whole.size() > responseLength) {
            throw new IllegalArgumentException("The response buffer is too small: " + whole.size() + " bytes");
        }
        System.arraycopy(whole.toByteArray(), 0, response, 0, whole.size());
        return whole.size();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sends one CCID message and reads its answer; a failed command throws with its bError.
     */
    private byte[] exchange(int type, int specific, int level, byte[] data) {
        if (connection == null) {
            throw new IllegalStateException("The reader is not open");
        }
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[5] = 0;
        message[6] = sequence++;
        message[7] = (byte) specific;
        message[8] = (byte) level;
        message[9] = (byte) (level >> 8);
        System.arraycopy(data, 0, message, 10, data.length);
        if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT) != message.length) {
            throw new IllegalStateException("USB write failed");
        }
        byte[] answer;
        do {
            answer = readMessage();
        } while ((answer[7] & 0xC0) == 0x80);
        changeState((answer[7] & 0x03) == 2 ? CARD_ABSENT : CARD_PRESENT);
        if ((answer[7] & 0xC0) != 0) {
            throw new IllegalStateException(String.format("The reader refused command %02X: error %02X", type, answer[8] & 0xFF));
        }
        return answer;
    }

    private byte[] readMessage() {
        byte[] packet = new byte[Math.max(bulkIn.getMaxPacketSize(), 10)];
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int total = 10;
        while (message.size() < total) {
            int n = connection.bulkTransfer(bulkIn, packet, packet.length, TIMEOUT);
            if (n <= 0 || n > total - message.size() && total > 10) {
                throw new IllegalStateException("USB read failed");
            }
            message.write(packet, 0, n);
            if (message.size() >= 10 && total == 10) {
                total = 10 + readInt(message.toByteArray(), 1);
            }
        }
        return message.toByteArray();
    }

    private void changeState(int newState) {
        int old = state;
        state = newState;
        if (old != newState && listener != null) {
            // The slot number is always reported as 0 in this stub, whichever slot the caller
            // used.
            listener.onStateChange(0, old, newState);
        }
    }

    private static byte[] data(byte[] answer) {
        return copy(answer, 10, answer.length - 10);
    }

    private static byte[] copy(byte[] b, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(b, offset, part, 0, length);
        return part;
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
