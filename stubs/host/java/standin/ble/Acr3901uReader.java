// Stand-in: the ACR3901U-S1 Bluetooth LE smart card reader, as a GATT peer under Robolectric's
// Bluetooth shadows. It offers the services and characteristics AcsBluetoothCard looks for,
// answers the version read and the battery status, runs the two-step AES authentication with its
// master key, and answers the command frames (slot status, power on/off with the card's ATR,
// short and extended APDUs for the card, set parameters, escape), encrypted with the session key
// after authentication, in 20-byte notifications. The protocol is the one AcsBluetoothCard speaks.
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.obvario.smartcardio.BluetoothTerminalManager;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.card.EsignatureCard;

public class Acr3901uReader {

    static final UUID SERVICE_UUID = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID VERSION_UUID = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID BATTERY_STATUS_UUID = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID PROTOCOL_SERVICE_UUID = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    // The reader sends its replies on RX and takes commands on TX (AcsBluetoothCard names them
    // from its own side, the other way round).
    static final UUID REPLY_UUID = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID COMMAND_UUID = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID FLOW_UUID = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // The standard battery service, offered only when a battery level is set
    static final UUID LEVEL_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private static final byte CMD_SET_PARAMETERS = 0x61;
    private static final byte CMD_ICC_POWER_ON = 0x62;
    private static final byte CMD_ICC_POWER_OFF = 0x63;
    private static final byte CMD_GET_SLOT_STATUS = 0x65;
    private static final byte CMD_TRANSMIT_EXTENDED_APDU = 0x67;
    private static final byte CMD_ESCAPE = 0x6B;
    private static final byte CMD_TRANSMIT_APDU = 0x6F;
    private static final byte CMD_AUTHENTICATE_1 = 0x70;
    private static final byte CMD_AUTHENTICATE_2 = 0x71;
    private static final byte CMD_ENCRYPTED = 0x72;

    private static final byte REPLY_TRANSMIT_APDU = 0x11;
    private static final byte REPLY_ICC_POWER_ON = 0x12;
    private static final byte REPLY_ICC_POWER_OFF = 0x13;
    private static final byte REPLY_SLOT_STATUS = 0x14;
    private static final byte REPLY_ESCAPE = 0x15;
    private static final byte REPLY_SET_PARAMETERS = 0x16;
    private static final byte REPLY_TRANSMIT_EXTENDED_APDU = 0x17;
    private static final byte REPLY_AUTHENTICATE_1 = 0x20;
    private static final byte REPLY_AUTHENTICATE_2 = 0x21;
    private static final byte REPLY_ENCRYPTED = 0x22;
    private static final byte REPLY_ERROR = (byte) 0x80;

    /**
     * Error codes this stand-in puts in the first payload byte of an error reply (the reply type
     * with bit 0x80 set). The first two are the CCID slot error codes; the others are its own.
     */
    static final int ERROR_NOT_SUPPORTED = 0x00;
    static final int ERROR_ICC_MUTE = 0xFE;
    static final int ERROR_NOT_AUTHENTICATED = 0xF0;
    static final int ERROR_AUTHENTICATION = 0xF1;
    static final int ERROR_BAD_LENGTH = 0xF2;

    /**
     * Slot status byte: no card, a card that is not powered, a powered card.
     */
    private static final int SLOT_NO_CARD = 1;
    private static final int SLOT_CARD_PRESENT = 2;
    private static final int SLOT_CARD_POWERED = 3;

    /**
     * Escape commands this stand-in knows (its own): read the firmware version text, read the
     * battery status byte.
     */
    static final byte ESCAPE_GET_VERSION = 0x01;
    static final byte ESCAPE_GET_BATTERY_STATUS = 0x02;

    /**
     * Data bytes in one extended APDU piece, both ways.
     */
    private static final int EXTENDED_CHUNK = 256 + 5;
    private static final int PIECE = 20;
    private static final int RSSI = -60;

    private static final byte[] DEFAULT_KEY = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private final String name;
    private final EsignatureCard card;
    private final SecureRandom random = new SecureRandom();

    private byte[] masterKey = DEFAULT_KEY.clone();
    private String version = "2.10";
    private int batteryStatus = 0xFE;
    private int batteryLevel = -1;

    private Context context;
    private BluetoothDevice device;
    private Link link;

    /**
     * @param name the name the reader advertises
     * @param card the card in its slot, or null for an empty slot
     */
    public Acr3901uReader(String name, EsignatureCard card) {
        this.name = name;
        this.card = card;
    }

    /**
     * Makes the reader's device known to the adapter under the given address and name, and
     * answers every later connectGatt on it.
     */
    public BluetoothDevice attach(Context context, String address) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The advertisement as a scan delivers it: flags, the protocol service UUID and the name.
     */
    public ScanResult scanResult() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(PROTOCOL_SERVICE_UUID.getLeastSignificantBits());
        record.putLong(PROTOCOL_SERVICE_UUID.getMostSignificantBits());
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), RSSI, 0L);
    }

    /**
     * Advertises once: every running scan whose filters match gets the scan result on this thread,
     * and scans started later get it when they start.
     */
    public void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return; // Bluetooth is off
        }
        ScanResult result = scanResult();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the battery status by BluetoothTerminalManager's BATTERY_STATUS_NONE, _LOW, _FULL or
     * _USB_PLUGGED. The status byte is 0x00 (no battery), 0x01 (low), 0xFE (full) or 0xFF (USB
     * powered); a connected app that enabled its notification is told at once.
     */
    public void setBatteryStatus(int status) {
        int value;
        switch (status) {
        case BluetoothTerminalManager.BATTERY_STATUS_NONE:
            value = 0x00;
            break;
        case BluetoothTerminalManager.BATTERY_STATUS_LOW:
            value = 0x01;
            break;
        case BluetoothTerminalManager.BATTERY_STATUS_FULL:
            value = 0xFE;
            break;
        case BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED:
            value = 0xFF;
            break;
        default:
            throw new IllegalArgumentException("Invalid battery status: " + status);
        }
        Link current;
        synchronized (this) {
            batteryStatus = value;
            current = link;
        }
        if (current != null) {
            current.batteryStatus.setValue(new byte[]{(byte) value});
            current.notify(current.batteryStatus, new byte[]{(byte) value});
        }
    }

    /**
     * Sets the battery level in percent that the standard battery service gives, or -1 (the
     * default) for a reader that offers no such service. Whether the service is offered is fixed
     * at connection time; a connected reader that offers it gets the new value at once.
     */
    public void setBatteryLevel(int percent) {
        if (percent < -1 || percent > 100) {
            throw new IllegalArgumentException("Invalid battery level: " + percent);
        }
        Link current;
        synchronized (this) {
            batteryLevel = percent;
            current = link;
        }
        if (current != null && current.level != null && percent >= 0) {
            current.level.setValue(new byte[]{(byte) percent});
        }
    }

    /**
     * Sets the reader's own master key (16 bytes; null restores the default all-0xFF key). It
     * takes effect at the next authentication.
     */
    public synchronized void setMasterKey(byte[] key) {
        if (key == null) {
            masterKey = DEFAULT_KEY.clone();
        } else if (key.length != 16) {
            throw new IllegalArgumentException("Key length must be 16 bytes");
        } else {
            masterKey = key.clone();
        }
    }

    /**
     * Sets the firmware version text the version characteristic gives ("2.10" by default, which
     * makes AcsBluetoothCard use set parameters and extended APDUs; "1.11" makes it use neither).
     * It takes effect at the next connection.
     */
    public synchronized void setFirmwareVersion(String version) {
        this.version = version;
    }

    /**
     * Runs inside connectGatt: offers the services, lets the notify characteristics notify, puts
     * the reader between the shadow and the app's callback, and reports the link as connected.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        Link newLink = new Link(gatt, shadowOf(gatt).getGattCallback());
        synchronized (this) {
            link = newLink;
        }
        for (BluetoothGattService service : newLink.services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).allowCharacteristicNotification(newLink.batteryStatus);
        shadowOf(gatt).allowCharacteristicNotification(newLink.reply);
        shadowOf(gatt).allowCharacteristicNotification(newLink.flow);
        shadowOf(gatt).setGattCallback(newLink.callback);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /**
     * One GATT connection: its characteristics, the app's callback and the session state. A new
     * connection starts unauthenticated with the card powered off.
     */
    private final class Link {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services = new ArrayList<>();
        final BluetoothGattCharacteristic versionCharacteristic;
        final BluetoothGattCharacteristic batteryStatus;
        final BluetoothGattCharacteristic reply;
        final BluetoothGattCharacteristic command;
        final BluetoothGattCharacteristic flow;
        final BluetoothGattCharacteristic level;
        final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
        final BluetoothGattCallback callback;

        final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        int incomingLength;

        boolean authenticated;
        byte[] challenge;
        final byte[] sessionKey = new byte[16];
        boolean powered;
        final ByteArrayOutputStream extendedCommand = new ByteArrayOutputStream();
        byte[] pendingResponse;
        int pendingOffset;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;

            BluetoothGattService main = new BluetoothGattService(SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            versionCharacteristic = new BluetoothGattCharacteristic(VERSION_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            synchronized (Acr3901uReader.this) {
                versionCharacteristic.setValue(version.getBytes(StandardCharsets.UTF_8));
            }
            main.addCharacteristic(versionCharacteristic);

            BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            batteryStatus = notifyCharacteristic(BATTERY_STATUS_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ);
            synchronized (Acr3901uReader.this) {
                batteryStatus.setValue(new byte[]{(byte) Acr3901uReader.this.batteryStatus});
            }
            battery.addCharacteristic(batteryStatus);

            BluetoothGattService protocol = new BluetoothGattService(PROTOCOL_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            reply = notifyCharacteristic(REPLY_UUID, 0);
            command = new BluetoothGattCharacteristic(COMMAND_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            flow = notifyCharacteristic(FLOW_UUID, 0);
            protocol.addCharacteristic(reply);
            protocol.addCharacteristic(command);
            protocol.addCharacteristic(flow);

            services.add(main);
            services.add(battery);
            services.add(protocol);

            int percent;
            synchronized (Acr3901uReader.this) {
                percent = batteryLevel;
            }
            if (percent >= 0) {
                BluetoothGattService levelService = new BluetoothGattService(LEVEL_SERVICE_UUID,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                level = new BluetoothGattCharacteristic(LEVEL_UUID,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                level.setValue(new byte[]{(byte) percent});
                levelService.addCharacteristic(level);
                services.add(levelService);
            } else {
                level = null;
            }
            callback = new Callback(this);
        }

        private BluetoothGattCharacteristic notifyCharacteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            return characteristic;
        }

        /**
         * Notifies one value if the app enabled notifications of the characteristic through its
         * 0x2902 descriptor. The characteristic holds the value too, as before API 33.
         */
        void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            synchronized (this) {
                if (!notifying.contains(characteristic)) {
                    return;
                }
            }
            characteristic.setValue(value);
            if (Build.VERSION.SDK_INT >= 33) {
                app.onCharacteristicChanged(gatt, characteristic, value);
            } else {
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }

        /**
         * Sends a whole frame as reply notifications of at most 20 bytes.
         */
        void send(byte[] frame) {
            for (int offset = 0; offset < frame.length; offset += PIECE) {
                notify(reply, Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + PIECE)));
            }
        }

        /**
         * Takes one written piece of a command frame; the first piece's length field tells how
         * many bytes the frame has. A piece that overruns the frame drops it.
         */
        void receive(byte[] piece) {
            if (piece == null || piece.length == 0) {
                return;
            }
            if (incoming.size() == 0) {
                if (piece.length < 3) {
                    return;
                }
                incomingLength = (((piece[2] & 0xFF) << 8) | (piece[1] & 0xFF)) + 3;
            }
            incoming.write(piece, 0, piece.length);
            if (incoming.size() < incomingLength) {
                return;
            }
            byte[] frame = incoming.toByteArray();
            incoming.reset();
            if (frame.length == incomingLength) {
                onFrame(frame);
            }
        }

        /**
         * Answers one command frame. A frame with a bad checksum is ignored, as a reader ignores
         * a garbled message.
         */
        void onFrame(byte[] frame) {
            if (!validFrame(frame)) {
                return;
            }
            byte type = frame[0];
            byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
            switch (type) {
            case CMD_AUTHENTICATE_1:
                send(authenticate1());
                return;
            case CMD_AUTHENTICATE_2:
                send(authenticate2(data));
                return;
            case CMD_ENCRYPTED:
                break;
            default:
                // Plain commands other than the authentication are refused.
                send(error(replyType(type),
                        authenticated ? ERROR_NOT_SUPPORTED : ERROR_NOT_AUTHENTICATED));
                return;
            }

            if (!authenticated || data.length < 16 || data.length % 16 != 0) {
                send(error(REPLY_ENCRYPTED, ERROR_NOT_AUTHENTICATED));
                return;
            }
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
            int innerLength = Math.min((((inner[2] & 0xFF) << 8) | (inner[1] & 0xFF)) + 3, inner.length);
            inner = Arrays.copyOf(inner, innerLength);
            if (!validFrame(inner)) {
                return;
            }
            byte[] answer = execute(inner[0], Arrays.copyOfRange(inner, 3, inner.length - 1));
            if (answer != null) {
                byte[] encrypted = aes(Cipher.ENCRYPT_MODE, sessionKey, answer);
                send(frame(REPLY_ENCRYPTED, encrypted));
            }
        }

        /**
         * Step 1: a new random challenge, sent encrypted with the master key.
         */
        byte[] authenticate1() {
            authenticated = false;
            challenge = new byte[16];
            random.nextBytes(challenge);
            return frame(REPLY_AUTHENTICATE_1, aes(Cipher.ENCRYPT_MODE, masterKey(), challenge));
        }

        /**
         * Step 2: the host's 32 bytes, encrypted with the master key, must be its own random
         * followed by the reader's challenge; the reader proves the key by returning the host's
         * random encrypted. The session key is the first 8 bytes of the challenge and of the
         * host's random.
         */
        byte[] authenticate2(byte[] data) {
            byte[] expected = challenge;
            challenge = null;
            if (expected == null || data.length != 32) {
                return error(REPLY_AUTHENTICATE_2, ERROR_BAD_LENGTH);
            }
            byte[] key = masterKey();
            byte[] plain = aes(Cipher.ENCRYPT_MODE, key, data);
            byte[] host = Arrays.copyOf(plain, 16);
            if (!Arrays.equals(expected, Arrays.copyOfRange(plain, 16, 32))) {
                return error(REPLY_AUTHENTICATE_2, ERROR_AUTHENTICATION);
            }
            System.arraycopy(expected, 0, sessionKey, 0, 8);
            System.arraycopy(host, 0, sessionKey, 8, 8);
            authenticated = true;
            return frame(REPLY_AUTHENTICATE_2, aes(Cipher.ENCRYPT_MODE, key, host));
        }

        /**
         * Answers one decrypted command with its plain reply frame.
         */
        byte[] execute(byte type, byte[] data) {
            switch (type) {
            case CMD_GET_SLOT_STATUS:
                return frame(REPLY_SLOT_STATUS, new byte[]{(byte) slotStatus()});

            case CMD_ICC_POWER_ON:
                if (card == null) {
                    return error(REPLY_ICC_POWER_ON, ERROR_ICC_MUTE);
                }
                powered = true;
                pendingResponse = null;
                return frame(REPLY_ICC_POWER_ON, card.getAtr());

            case CMD_ICC_POWER_OFF:
                powered = false;
                pendingResponse = null;
                return frame(REPLY_ICC_POWER_OFF, new byte[]{(byte) slotStatus()});

            case CMD_SET_PARAMETERS:
                if (!powered) {
                    return error(REPLY_SET_PARAMETERS, ERROR_ICC_MUTE);
                }
                // T=0 parameters are 5 bytes, T=1 parameters 7, after the protocol byte.
                if (!((data.length == 6 && data[0] == 0) || (data.length == 8 && data[0] == 1))) {
                    return error(REPLY_SET_PARAMETERS, ERROR_BAD_LENGTH);
                }
                return frame(REPLY_SET_PARAMETERS, data);

            case CMD_TRANSMIT_APDU:
                if (!powered) {
                    return error(REPLY_TRANSMIT_APDU, ERROR_ICC_MUTE);
                }
                return frame(REPLY_TRANSMIT_APDU, card.transmit(data));

            case CMD_TRANSMIT_EXTENDED_APDU:
                return transmitExtended(data);

            case CMD_ESCAPE:
                if (data.length == 1 && data[0] == ESCAPE_GET_VERSION) {
                    return frame(REPLY_ESCAPE, versionCharacteristic.getValue());
                }
                if (data.length == 1 && data[0] == ESCAPE_GET_BATTERY_STATUS) {
                    synchronized (Acr3901uReader.this) {
                        return frame(REPLY_ESCAPE, new byte[]{(byte) Acr3901uReader.this.batteryStatus});
                    }
                }
                return error(REPLY_ESCAPE, ERROR_NOT_SUPPORTED);

            default:
                return error(replyType(type), ERROR_NOT_SUPPORTED);
            }
        }

        /**
         * One piece of an extended APDU: [status][data]. Command status 0x00 is a whole APDU, 0x01
         * a first piece, 0x03 a middle one and 0x02 the last; 0x10 asks for the next piece of the
         * response. Response pieces carry 0x00 (whole), 0x01 (first, more to come), 0x03 (middle)
         * or 0x02 (last); a command piece that is not the last is answered with 0x10.
         */
        byte[] transmitExtended(byte[] data) {
            if (!powered) {
                return error(REPLY_TRANSMIT_EXTENDED_APDU, ERROR_ICC_MUTE);
            }
            if (data.length < 1) {
                return error(REPLY_TRANSMIT_EXTENDED_APDU, ERROR_BAD_LENGTH);
            }
            int status = data[0] & 0xFF;
            switch (status) {
            case 0x00:
            case 0x01:
                extendedCommand.reset();
                pendingResponse = null;
                break;
            case 0x02:
            case 0x03:
                if (extendedCommand.size() == 0) {
                    return error(REPLY_TRANSMIT_EXTENDED_APDU, ERROR_BAD_LENGTH);
                }
                break;
            case 0x10:
                if (pendingResponse == null) {
                    return error(REPLY_TRANSMIT_EXTENDED_APDU, ERROR_BAD_LENGTH);
                }
                return nextResponsePiece();
            default:
                return error(REPLY_TRANSMIT_EXTENDED_APDU, ERROR_NOT_SUPPORTED);
            }
            extendedCommand.write(data, 1, data.length - 1);
            if (status == 0x01 || status == 0x03) {
                return frame(REPLY_TRANSMIT_EXTENDED_APDU, new byte[]{0x10});
            }
            byte[] apdu = extendedCommand.toByteArray();
            extendedCommand.reset();
            pendingResponse = card.transmit(apdu);
            pendingOffset = 0;
            return nextResponsePiece();
        }

        private byte[] nextResponsePiece() {
            int length = Math.min(EXTENDED_CHUNK, pendingResponse.length - pendingOffset);
            boolean first = pendingOffset == 0;
            boolean last = pendingOffset + length == pendingResponse.length;
            byte status = first ? (last ? (byte) 0x00 : (byte) 0x01) : (last ? (byte) 0x02 : (byte) 0x03);
            byte[] piece = new byte[length + 1];
            piece[0] = status;
            System.arraycopy(pendingResponse, pendingOffset, piece, 1, length);
            pendingOffset += length;
            if (last) {
                pendingResponse = null;
            }
            return frame(REPLY_TRANSMIT_EXTENDED_APDU, piece);
        }

        private int slotStatus() {
            return card == null ? SLOT_NO_CARD : (powered ? SLOT_CARD_POWERED : SLOT_CARD_PRESENT);
        }

        synchronized void setNotifying(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (value != null && value.length > 0 && (value[0] & 0x03) != 0) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
        }

        void end() {
            synchronized (Acr3901uReader.this) {
                if (link == this) {
                    link = null;
                }
                authenticated = false;
                powered = false;
                incoming.reset();
            }
            synchronized (this) {
                notifying.clear();
            }
        }
    }

    /**
     * Stands between the shadow gatt and the app's callback: the link's events go on to the app,
     * and the reader takes the written command pieces and the 0x2902 descriptor writes.
     */
    private final class Callback extends BluetoothGattCallback {
        private final Link link;

        Callback(Link link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                link.end();
            }
            link.app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            link.app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            link.app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            link.app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            byte[] piece = characteristic.getValue();
            link.app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic == link.command && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (Acr3901uReader.this) {
                    link.receive(piece);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            if (CCCD_UUID.equals(descriptor.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                link.setNotifying(descriptor.getCharacteristic(), descriptor.getValue());
            }
            link.app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private synchronized byte[] masterKey() {
        return masterKey.clone();
    }

    private static byte replyType(byte command) {
        switch (command) {
        case CMD_SET_PARAMETERS:
            return REPLY_SET_PARAMETERS;
        case CMD_ICC_POWER_ON:
            return REPLY_ICC_POWER_ON;
        case CMD_ICC_POWER_OFF:
            return REPLY_ICC_POWER_OFF;
        case CMD_GET_SLOT_STATUS:
            return REPLY_SLOT_STATUS;
        case CMD_TRANSMIT_EXTENDED_APDU:
            return REPLY_TRANSMIT_EXTENDED_APDU;
        case CMD_ESCAPE:
            return REPLY_ESCAPE;
        case CMD_TRANSMIT_APDU:
            return REPLY_TRANSMIT_APDU;
        default:
            return REPLY_ENCRYPTED;
        }
    }

    /**
     * [type][16-bit little-endian length of data + checksum][data][XOR checksum].
     */
    static byte[] frame(byte type, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = type;
        frame[1] = (byte) (data.length + 1);
        frame[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    private static byte[] error(byte replyType, int code) {
        return frame((byte) (replyType | REPLY_ERROR), new byte[]{(byte) code});
    }

    private static byte checksum(byte[] data, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    private static boolean validFrame(byte[] frame) {
        return frame.length >= 4 && checksum(frame, frame.length - 1) == frame[frame.length - 1];
    }

    /**
     * AES-128 over data zero-padded to whole blocks.
     */
    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
