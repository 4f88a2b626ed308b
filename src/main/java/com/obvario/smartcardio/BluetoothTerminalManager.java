package com.obvario.smartcardio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Manager for {@link BluetoothReaderBase BluetoothReaderBase} instances (Bluetooth terminals).<p>The
 * scanning of a Bluetooth terminal is managed here.<p>The Bluetooth terminal's timeouts,
 * master key, terminal type, battery status, battery level and disconnection are also managed here
 * with respect to its corresponding {@link BluetoothReaderBase BluetoothReaderBase} method.
 */
public class BluetoothTerminalManager {

    /**
     * IOCTL for SCARD_CTL_CODE(3500).
     */
    public static final int IOCTL_ESCAPE = 3500;

    /**
     * Constant for terminal type ACR3901U-S1.
     */
    public static final int TERMINAL_TYPE_ACR3901U_S1 = 0;

    /**
     * Constant for terminal type ACR1255U-J1.
     */
    public static final int TERMINAL_TYPE_ACR1255U_J1 = 1;

    /**
     * Constant for terminal type AMR220-C.
     */
    public static final int TERMINAL_TYPE_AMR220_C = 2;

    /**
     * Constant for terminal type ACR1255U-J1 (2nd version).
     */
    public static final int TERMINAL_TYPE_ACR1255U_J1_V2 = 3;

    /**
     * Constant for battery status not supported.
     */
    public static final int BATTERY_STATUS_NOT_SUPPORTED = 0;

    /**
     * Constant for battery status none.
     */
    public static final int BATTERY_STATUS_NONE = 1;

    /**
     * Constant for battery status low.
     */
    public static final int BATTERY_STATUS_LOW = 2;

    /**
     * Constant for battery status full.
     */
    public static final int BATTERY_STATUS_FULL = 3;

    /**
     * Constant for battery status USB plugged.
     */
    public static final int BATTERY_STATUS_USB_PLUGGED = 4;

    /**
     * The context.
     */
    private Context context;

    /**
     * The Bluetooth manager.
     */
    private BluetoothManager bluetoothManager;

    /**
     * The Bluetooth adapter.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * List of Bluetooth terminals.
     */
    private final List<BluetoothReaderBase> terminals = new ArrayList<BluetoothReaderBase>();

    /**
     * Scanning flag.
     */
    private boolean scanning;

    /**
     * LE scan callback object.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Scan callback object.
     */
    private ScanCallback scanCallback;

    /**
     * Constructor.
     *
     * @param context The application context.
     * @throws IllegalArgumentException If the context is null.
     * @throws NullPointerException     If the Bluetooth service is not available.
     */
    public BluetoothTerminalManager(Context context) {
        // The context is checked first, so a null never reaches getSystemService.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        this.context = context;
        bluetoothManager = (BluetoothManager) this.context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Both Bluetooth checks throw NullPointerException, so on a device without Bluetooth the
        // manager cannot be constructed at all.
        if (bluetoothManager == null) {
            throw new NullPointerException("BluetoothManager not available");
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new NullPointerException("BluetoothAdapter not available");
        }
    }

    /**
     * Interface for scan callback.
     */
    public interface TerminalScanCallback {
        /**
         * Called when a terminal is discovered.
         *
         * @param terminal The terminal.
         */
        void onScan(CardTerminal terminal);
    }

    /**
     * Starts scanning.
     *
     * @param type     The terminal type.
     * @param callback The callback.
     * @throws IllegalArgumentException If the terminal type is not valid or the callback is null.
     */
    public synchronized void startScan(int type, final TerminalScanCallback callback) {
        // Assigned exactly once on every path, which keeps it effectively final; the anonymous
        // callbacks below capture it, so reassigning it would stop them compiling.
        UUID[] filterUuids;

        switch (type) {
            case TERMINAL_TYPE_ACR3901U_S1:
                filterUuids = AcsBluetoothCard.PROTOCOL_SERVICE_UUIDS;
                break;

            case TERMINAL_TYPE_ACR1255U_J1:
                filterUuids = Acr1255uTerminal.SERVICE_UUIDS;
                break;

            case TERMINAL_TYPE_AMR220_C:
                filterUuids = BluetoothApduProtocol.serviceUuids;
                break;

            case TERMINAL_TYPE_ACR1255U_J1_V2:
                filterUuids = Acr1255uJ1V2Terminal.SERVICE_UUIDS;
                break;

            default:
                filterUuids = null;
                break;
        }

        // Validation runs before stopScan, so a bad type or null callback leaves any running scan
        // untouched.
        if (filterUuids == null) {
            throw new IllegalArgumentException("Invalid terminal type: " + type);
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null");
        }

        // Only one callback of each kind is kept, so the previous scan is stopped first; otherwise
        // its callback would keep running with no reference left to stop it. The call re-enters
        // this object's monitor, which Java allows.
        stopScan();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // This older API takes no service filter here, so every advertisement arrives and is
            // matched against the first filter UUID by parsing its scan record.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The length check guards the [0] access, and a device without a scan record
                    // cannot be matched.
                    if (filterUuids.length > 0 && device != null && scanRecord != null) {
                        List<UUID> uuids = parseUuids(BluetoothTerminalManager.this, scanRecord);
                        if (uuids.indexOf(filterUuids[0]) >= 0) {
                            onDeviceFound(BluetoothTerminalManager.this, callback, type, device);
                        }
                    }
                }
            };

            bluetoothAdapter.startLeScan(leScanCallback);
            scanning = true;

        } else {
            // The scanner is null while Bluetooth is off; then no scan starts and scanning stays
            // false, so a later stopScan does nothing.
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                List<ScanFilter> scanFilters = new ArrayList<ScanFilter>(1);

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

                /*
                 * Only the first UUID is used as a filter.
                 */
                for (int i = 0, c = 1; i < c; i++) {
                    UUID uuid = filterUuids[i];
                    ScanFilter scanFilter = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(uuid)).build();
                    scanFilters.add(scanFilter);
                }

                // The system filter already matched the service UUID, so only a null device is
                // screened out here. The same device is reported again for repeated
                // advertisements, and onDeviceFound handles repeats.
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice device = result.getDevice();
                        if (device != null) {
                            onDeviceFound(BluetoothTerminalManager.this, callback, type, device);
                        }
                    }
                };

                bluetoothLeScanner.startScan(scanFilters, settings, scanCallback);
                scanning = true;
            }
        }
    }

    /**
     * Stops scanning.
     */
    public synchronized void stopScan() {
        // Calling this when nothing is scanning does nothing, which lets startScan call it
        // unconditionally.
        if (scanning) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Stopping needs the same callback instance that was passed when starting.
                bluetoothAdapter.stopLeScan(leScanCallback);
                leScanCallback = null;

            } else {
                // If the scanner is gone because Bluetooth was turned off, the callback is kept
                // but the flag is still cleared.
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    scanCallback = null;
                }
            }

            scanning = false;
        }
    }

    /**
     * Gets the terminal timeouts.
     *
     * @param terminal The terminal.
     * @return terminalTimeouts The terminal timeouts.
     * @throws IllegalArgumentException If the terminal is null or the terminal is not an
     *                                  instance of Bluetooth terminal.
     */
    public TerminalTimeouts getTimeouts(CardTerminal terminal) {
        // The same two checks open every delegating method below: a null or foreign CardTerminal
        // becomes IllegalArgumentException instead of a NullPointerException or ClassCastException
        // at the cast.
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }
        if (!(terminal instanceof BluetoothReaderBase)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth"
                    + " terminal");
        }

        return ((BluetoothReaderBase) terminal).getTimeouts();
    }

    /**
     * Sets the new master key to replace the existing key.
     *
     * @param terminal  The terminal.
     * @param masterKey The new master key.
     * @throws IllegalArgumentException If the terminal is null or the terminal is not an
     *                                  instance of Bluetooth terminal.
     */
    public void setMasterKey(CardTerminal terminal, byte[] masterKey) {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }
        if (!(terminal instanceof BluetoothReaderBase)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth"
                    + " terminal");
        }

        ((BluetoothReaderBase) terminal).setMasterKey(masterKey);
    }

    /**
     * Gets the terminal type.
     *
     * @param terminal The terminal.
     * @return type The terminal type.
     * @throws IllegalArgumentException If the terminal is null or the terminal is not an
     *                                  instance of Bluetooth terminal.
     */
    public int getTerminalType(CardTerminal terminal) {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }
        if (!(terminal instanceof BluetoothReaderBase)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth"
                    + " terminal");
        }

        return ((BluetoothReaderBase) terminal).getTerminalType();
    }

    /**
     * Gets the battery status.
     *
     * @param terminal The terminal.
     * @param timeout  The timeout.
     * @return batteryStatus The battery status.
     * @throws IllegalArgumentException If the terminal is null or the terminal is not an
     *                                  instance of Bluetooth terminal.
     * @throws CardException            If an error occurred.
     */
    public int getBatteryStatus(CardTerminal terminal, long timeout) throws CardException {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }
        if (!(terminal instanceof BluetoothReaderBase)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth"
                    + " terminal");
        }

        return ((BluetoothReaderBase) terminal).getBatteryStatus(timeout);
    }

    /**
     * Gets the battery level.
     *
     * @param terminal The terminal.
     * @param timeout  The timeout.
     * @return batteryLevel The battery level.
     * @throws IllegalArgumentException If the terminal is null or the terminal is not an
     *                                  instance of Bluetooth terminal.
     * @throws CardException            If an error occurred.
     */
    public int getBatteryLevel(CardTerminal terminal, long timeout) throws CardException {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }
        if (!(terminal instanceof BluetoothReaderBase)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth"
                    + " terminal");
        }

        return ((BluetoothReaderBase) terminal).getBatteryLevel(timeout);
    }

    /**
     * Disconnects the terminal.
     *
     * @param terminal The terminal.
     * @throws IllegalArgumentException If the terminal is null or the terminal is not an
     *                                  instance of Bluetooth terminal.
     */
    public void disconnect(CardTerminal terminal) {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }
        if (!(terminal instanceof BluetoothReaderBase)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth"
                    + " terminal");
        }

        ((BluetoothReaderBase) terminal).disconnect();
    }

    /**
     * Gets the application context.
     *
     * @return The application context.
     */
    final Context getContext() {
        return context;
    }

    /**
     * Gets the terminal list.
     *
     * @return The terminal list.
     */
    final List<BluetoothReaderBase> getTerminals() {
        // Returns the live list, not a copy; code iterating or changing it should hold the list's
        // monitor, as the methods here do.
        return terminals;
    }

    /**
     * Gets the Bluetooth terminals that belong to a specific Bluetooth device.
     *
     * @param device The Bluetooth device.
     * @return The list of Bluetooth terminals.
     */
    private List<BluetoothReaderBase> getTerminalsForDevice(BluetoothDevice device) {
        // A copy is built under the list's monitor so the caller can iterate it after the lock is
        // released. BluetoothDevice equality compares hardware addresses, so a rediscovered device
        // matches its earlier terminals.
        List<BluetoothReaderBase> terminals = new ArrayList<BluetoothReaderBase>();

        synchronized (this.terminals) {
            for (BluetoothReaderBase terminal : this.terminals) {
                if (terminal.getDevice().equals(device)) {
                    terminals.add(terminal);
                }
            }
        }

        return terminals;
    }

    /*
     * Changed flag.
     */
    private boolean changed;

    /*
     * Lock object.
     */
    private Lock lock = new ReentrantLock();

    /*
     * Condition for synchronization.
     */
    private Condition changeCondition = lock.newCondition();

    /*
     * Listener for state changes.
     */
    private BluetoothReaderBase.ChangeListener changeListener = new BluetoothReaderBase.ChangeListener() {

        @Override
        public void onChange() {
            // The flag is set before signalling, under the same lock the waiter holds, so a waiter
            // that wakes always sees it.
            lock.lock();
            try {
                changed = true;
                // signal wakes only one waiting thread.
                changeCondition.signal();
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Waits for an event, status change and card insertion/removal.
     *
     * @param timeout The timeout. Use 0 for an infinite timeout.
     * @return The changed flag.
     * @throws CardException if the waiting thread is interrupted.
     */
    final boolean waitForChange(long timeout) throws CardException {
        lock.lock();
        try {
            // The flag is reset on entry, so a change signalled before this call is not reported;
            // only changes during the wait count.
            changed = false;
            while (!changed) {
                if (timeout == 0) {
                    changeCondition.await();
                } else if (!changeCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                    // The timed await returns false when the timeout elapses with no signal, and
                    // the method then returns false.
                    break;
                }
            }
            return changed;
        } catch (InterruptedException e) {
            // Interruption is reported as CardException; the finally block still releases the
            // lock.
            throw new CardException("waitForChange() failed", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the change listener.
     *
     * @return The change listener.
     */
    final BluetoothReaderBase.ChangeListener getChangeListener() {
        return changeListener;
    }

    /**
     * Parses BLE advertising data for service UUIDs.
     *
     * @param manager The manager.
     * @param data    The BLE advertising data.
     * @return The service UUIDs.
     */
    private static List parseUuids(BluetoothTerminalManager manager, byte[] data) {
        List<UUID> uuids = new ArrayList<UUID>();

        // Advertising data is a sequence of structures: one length byte, one type byte, then
        // length - 1 data bytes. Multi-byte UUID fields are little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // A length byte, a type byte and at least one data byte must remain for another structure.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length marks the padding after the last structure.
            if (length == 0) {
                break;
            }

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // The length still counts the type byte, so a structure of length 5 yields two
                    // UUIDs and leaves 1. Each 16-bit value goes into the Bluetooth Base UUID:
                    // bytes 0F 18 read as 0x180F and become 0000180f-0000-1000-8000-00805f9b34fb.
                    while (buffer.remaining() >= 2 && length >= 2) {
                        uuids.add(UUID.fromString(
                                String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Length 17 holds one 128-bit UUID. The low 8 bytes come first in
                    // little-endian order, so the first long read is the least significant half.
                    while (buffer.remaining() >= 16 && length >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                default:
                    // Skips the length - 1 data bytes of a structure whose type is not parsed; the
                    // type byte has already been read.
                    int position = buffer.position() + length - 1;
                    // The position is moved only when the target lies within the buffer, since
                    // ByteBuffer.position throws past the limit.
                    if (position <= buffer.limit()) {
                        buffer.position(position);
                    }
                    break;
            }
        }

        return uuids;
    }

    /**
     * Adds a terminal from a Bluetooth device.
     */
    private static void onDeviceFound(BluetoothTerminalManager manager, TerminalScanCallback callback, int type, BluetoothDevice device) {
        /*
         * Device found before?
         */
        List<BluetoothReaderBase> terminals = manager.getTerminalsForDevice(device);
        // A device seen before gets no new terminals; its existing ones are reported to the
        // callback again, so callers may receive the same terminal more than once.
        if (terminals.size() > 0) { // already added
            for (BluetoothReaderBase terminal : terminals) {
                callback.onScan(terminal);
            }

        } else { // new terminal
            Object[] logArgs = new Object[] { device.getName() };
            DebugLog.log();

            terminals = new ArrayList<BluetoothReaderBase>();

            /*
             * Create terminal.
             */
            switch (type) {
                case TERMINAL_TYPE_ACR3901U_S1: // ACR3901U-S1
                    terminals.add(new AcsBluetoothCard(manager, device));
                    break;

                case TERMINAL_TYPE_ACR1255U_J1: // ACR1255U-J1
                    terminals.add(new Acr1255uTerminal(manager, device));
                    break;

                case TERMINAL_TYPE_AMR220_C: // AMR220-C
                    // One AMR220-C device becomes two terminals, one per slot, sharing a single
                    // protocol instance.
                    BluetoothApduProtocol protocol = new BluetoothApduProtocol(manager, device);
                    terminals.add(new AmrTerminalSlotOne(protocol));
                    terminals.add(new AmrTerminalSlotTwo(protocol));
                    break;

                case TERMINAL_TYPE_ACR1255U_J1_V2:
                    terminals.add(new Acr1255uJ1V2Terminal(manager, device));

                default:
                    break;
            }

            // Each terminal is added under the list's monitor, while the callback is invoked
            // outside that lock.
            for (BluetoothReaderBase terminal : terminals) {
                synchronized (manager.terminals) {
                    manager.terminals.add(terminal);
                }

                callback.onScan(terminal);
            }
        }
    }
}
