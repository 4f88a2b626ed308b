package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card terminal reached over Bluetooth LE. This class holds the GATT link and its plumbing
 * (connect, service discovery, notifications, reads, writes and a queue of replies) and the
 * javax.smartcardio side (connect(String) and the Card it returns). Subclasses speak the reader's
 * own protocol on top of it.
 * <p>
 * Every wait in here is armed before the Bluetooth operation starts, because a GATT callback may
 * arrive on the calling thread before the operation call returns. Timeouts are in milliseconds,
 * and 0 or less waits without limit.
 */
public abstract class BluetoothReaderBase extends CardTerminal {

    /**
     * Receives a call whenever the card state of a terminal changed.
     */
    interface ChangeListener {
        void onChange();
    }

    /**
     * Client characteristic configuration descriptor, which turns notifications on and off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Standard battery service and its battery level characteristic
    private static final UUID BATTERY_SERVICE_UUID =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // Largest piece written at once: the payload of one ATT write with the default MTU
    private static final int WRITE_PIECE_SIZE = 20;

    // The GATT operation that is being waited for
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_DISCOVER_SERVICES = 1;
    private static final int OPERATION_READ = 2;
    private static final int OPERATION_WRITE = 3;
    private static final int OPERATION_WRITE_DESCRIPTOR = 4;

    private final BluetoothTerminalManager manager;
    private final BluetoothDevice device;
    private final TerminalTimeouts timeouts = new TerminalTimeouts();

    /**
     * Terminal configuration and card state. Synchronize on it to read and change the card state
     * together; waitForCardPresent and waitForCardAbsent wait on it.
     */
    final TerminalConfig mConfig = new TerminalConfig();

    final AtrParser mAtrParser = new AtrParser(mConfig);

    /**
     * Guards gatt, gattCallback, connectionState and the operation fields; waits for the
     * connection and for operations are made on it.
     */
    private final Object gattLock = new Object();

    /**
     * Allows one GATT operation at a time, as Android requires.
     */
    private final Object operationLock = new Object();

    /**
     * Hands notifications to the subclass one at a time.
     */
    private final Object notificationLock = new Object();

    private BluetoothGatt gatt;

    /**
     * Callback of the current link. Each connection gets its own, so callbacks of an abandoned
     * link are recognized and ignored.
     */
    private volatile GattCallback gattCallback;

    private volatile int connectionState;

    private int operation;
    private boolean operationDone;
    private int operationStatus;

    /**
     * Replies posted by the subclass, oldest first. Waits for replies are made on it.
     */
    private final ArrayDeque<byte[]> responses = new ArrayDeque<byte[]>();

    /**
     * The card returned by connect(String), or null.
     */
    private volatile BluetoothCard card;

    BluetoothReaderBase(BluetoothTerminalManager manager, BluetoothDevice device) {
        if (manager == null) {
            throw new IllegalArgumentException("Manager must not be null");
        }
        if (device == null) {
            throw new IllegalArgumentException("Device must not be null");
        }

        this.manager = manager;
        this.device = device;
    }

    /**
     * Slot of this terminal on its device.
     */
    abstract int getSlotCount();

    /**
     * Sets up the link and the reader session.
     */
    abstract void connect(long timeout) throws CommandException, InterruptedException,
            TimeoutException;

    /**
     * Mode 0 powers the card off, 1 resets it warm, 2 powers it on. Returns the ATR for 1 and 2.
     */
    abstract byte[] reset(int mode, long timeout) throws CommandException, InterruptedException,
            TimeoutException;

    /**
     * Selects a protocol out of the preferred protocol bits (1 for T=0, 2 for T=1) and returns
     * it, or 0 when none could be set.
     */
    abstract int selectProtocol(int preferredProtocols, long timeout) throws CommandException,
            InterruptedException, TimeoutException;

    abstract byte[] transmit(byte[] command, int commandOffset, int commandLength, long timeout)
            throws CommandException, InterruptedException, TimeoutException;

    abstract byte[] control(int controlCode, byte[] command, int commandOffset, int commandLength,
            long timeout) throws CommandException, InterruptedException, TimeoutException;

    abstract void setKey(byte[] key);

    abstract int getBatteryStatus(long timeout) throws CardException;

    /**
     * Called for every notification, one at a time, with the value already in the
     * characteristic.
     */
    abstract void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    final BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The device's name, or its address when it has none.
     */
    @Override
    public String getName() {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            DebugLog.log();
        }

        return (name != null) ? name : device.getAddress();
    }

    /**
     * 0 not connected, 1 connecting, 2 connected.
     */
    final int getConnectionState() {
        return connectionState;
    }

    final TerminalTimeouts getTimeouts() {
        return timeouts;
    }

    final void setMasterKey(byte[] masterKey) {
        setKey(masterKey);
    }

    final int getTerminalType() {
        if (this instanceof Acr1255uTerminal) {
            return BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1;
        } else if ((this instanceof AmrTerminalSlotOne) || (this instanceof AmrTerminalSlotTwo)) {
            return BluetoothTerminalManager.TERMINAL_TYPE_AMR220_C;
        } else if (this instanceof Acr1255uJ1V2Terminal) {
            return BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1_V2;
        } else {
            return BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1;
        }
    }

    /**
     * Reads the battery level in percent from the standard battery service. Throws a
     * CardException when the link is down or the device has no such service.
     */
    int getBatteryLevel(long timeout) throws CardException {
        checkConnected();

        BluetoothGattCharacteristic level = null;
        List<BluetoothGattService> services = getServices();
        if (services != null) {
            for (BluetoothGattService service : services) {
                if (BATTERY_SERVICE_UUID.equals(service.getUuid())) {
                    level = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
                    break;
                }
            }
        }
        if (level == null) {
            throw new CardException("Battery level not supported");
        }

        try {
            readCharacteristic(level, timeout);
        } catch (CommandException e) {
            throw new CardException("getBatteryLevel() failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException("getBatteryLevel() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("getBatteryLevel() failed", e);
        }

        byte[] value = level.getValue();
        if ((value == null) || (value.length == 0)) {
            throw new CardException("getBatteryLevel() failed",
                    new InvalidResponseException("Response length is incorrect"));
        }

        return value[0] & 0xFF;
    }

    /**
     * Throws a CardException unless the link is connected.
     */
    final void checkConnected() throws CardException {
        if (connectionState != 2) {
            throw new CardException("Device not connected",
                    new NotConnectedException("Device not connected"));
        }
    }

    /**
     * XOR of len bytes of b from off.
     */
    static byte calculateChecksum(byte[] b, int off, int len) {
        byte checksum = 0;
        for (int i = off; i < off + len; i++) {
            checksum ^= b[i];
        }

        return checksum;
    }

    /**
     * Resets the card with the terminal's power timeout.
     */
    final byte[] reset(int mode) throws CommandException, InterruptedException, TimeoutException {
        return reset(mode, timeouts.getPowerTimeout());
    }

    /**
     * Connects the GATT link. Returns at once when it is connected already. Otherwise it waits up
     * to timeout for the connected state; on expiry the attempt is abandoned (the link is closed,
     * state back to 0) and a TimeoutException is thrown. A link that reports disconnection before
     * it connected gives a NotConnectedException.
     */
    final void connectDevice(long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        GattCallback callback = new GattCallback();
        BluetoothGatt oldGatt;

        synchronized (gattLock) {
            if (connectionState == 2) {
                return;
            }

            oldGatt = gatt;
            gatt = null;
            gattCallback = callback;
            connectionState = 1;
        }

        if (oldGatt != null) {
            oldGatt.close();
        }

        // The connected callback may come before connectGatt returns
        BluetoothGatt newGatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newGatt = device.connectGatt(manager.getContext(), false, callback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            newGatt = device.connectGatt(manager.getContext(), false, callback);
        }

        boolean connected = false;
        try {
            synchronized (gattLock) {
                if (newGatt == null) {
                    throw new NotConnectedException("Cannot connect to the device");
                }
                if ((gattCallback == callback) && (gatt == null)) {
                    gatt = newGatt;
                }

                long deadline = deadline(timeout);
                while ((gattCallback == callback) && (connectionState == 1)) {
                    if (!await(gattLock, timeout, deadline)) {
                        throw new TimeoutException("Connection timed out");
                    }
                }

                if ((gattCallback != callback) || (connectionState != 2)) {
                    throw new NotConnectedException("Connection failed");
                }
                connected = true;
            }
        } finally {
            if (!connected) {
                synchronized (gattLock) {
                    if (gattCallback == callback) {
                        gattCallback = null;
                        gatt = null;
                        connectionState = 0;
                        gattLock.notifyAll();
                    }
                }
                if (newGatt != null) {
                    newGatt.disconnect();
                    newGatt.close();
                }
            }
        }
    }

    /**
     * Starts service discovery and waits up to timeout for its result. The link must be
     * connected. A discovery that cannot start or reports a failure status gives a
     * CommandException, expiry a TimeoutException, a dropped link a NotConnectedException.
     */
    final void discoverServices(long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        synchronized (operationLock) {
            BluetoothGatt gatt = beginOperation(OPERATION_DISCOVER_SERVICES);
            if (!gatt.discoverServices()) {
                endOperation();
                throw new CommandException("Cannot discover services");
            }

            awaitOperation(timeout, "Service discovery");
        }
    }

    /**
     * The discovered services, or null while there is no link.
     */
    final List<BluetoothGattService> getServices() {
        BluetoothGatt gatt;
        synchronized (gattLock) {
            gatt = this.gatt;
        }

        return (gatt != null) ? gatt.getServices() : null;
    }

    /**
     * Turns notifications of a characteristic on or off, locally and in its client
     * configuration descriptor (0x2902), and waits up to timeout for the descriptor write. A
     * characteristic without that descriptor is only switched locally. Indications are used for
     * a characteristic that can indicate but not notify.
     */
    final void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enable, long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        synchronized (operationLock) {
            BluetoothGatt gatt = currentGatt();
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                throw new CommandException("Cannot set characteristic notification");
            }

            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return;
            }

            byte[] value;
            if (!enable) {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            } else if ((characteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            }

            gatt = beginOperation(OPERATION_WRITE_DESCRIPTOR);
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
            } else {
                started = descriptor.setValue(value) && gatt.writeDescriptor(descriptor);
            }
            if (!started) {
                endOperation();
                throw new CommandException("Cannot write descriptor");
            }

            awaitOperation(timeout, "Descriptor write");
        }
    }

    /**
     * Reads a characteristic and waits up to timeout for its value, which is then in the
     * characteristic (getValue()).
     */
    final void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        synchronized (operationLock) {
            BluetoothGatt gatt = beginOperation(OPERATION_READ);
            if (!gatt.readCharacteristic(characteristic)) {
                endOperation();
                throw new CommandException("Cannot read characteristic");
            }

            awaitOperation(timeout, "Read");
        }
    }

    /**
     * Writes value in pieces of at most 20 bytes, each with the characteristic's write type, and
     * waits up to timeout for each piece to be confirmed.
     */
    final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value,
            long timeout) throws CommandException, InterruptedException, TimeoutException {
        synchronized (operationLock) {
            int offset = 0;
            do {
                int length = Math.min(WRITE_PIECE_SIZE, value.length - offset);
                byte[] piece = Arrays.copyOfRange(value, offset, offset + length);

                BluetoothGatt gatt = beginOperation(OPERATION_WRITE);
                boolean started;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeCharacteristic(characteristic, piece,
                            characteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
                } else {
                    started = characteristic.setValue(piece)
                            && gatt.writeCharacteristic(characteristic);
                }
                if (!started) {
                    endOperation();
                    throw new CommandException("Cannot write characteristic");
                }

                awaitOperation(timeout, "Write");
                offset += length;
            } while (offset < value.length);
        }
    }

    /**
     * Takes the oldest posted reply, waiting up to timeout for one. Replies already queued are
     * returned even after the link dropped; with an empty queue a dropped link gives a
     * NotConnectedException and expiry a TimeoutException. Never returns null.
     */
    final byte[] receiveResponse(long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        synchronized (responses) {
            long deadline = deadline(timeout);
            while (responses.isEmpty()) {
                if (connectionState != 2) {
                    throw new NotConnectedException("Device not connected");
                }
                if (!await(responses, timeout, deadline)) {
                    throw new TimeoutException("No response from the reader");
                }
            }

            return responses.removeFirst();
        }
    }

    final void postResponse(byte[] response) {
        synchronized (responses) {
            responses.addLast(response);
            responses.notifyAll();
        }
    }

    final void clearResponses() {
        synchronized (responses) {
            responses.clear();
        }
    }

    /**
     * Reports a card state change to the manager's listener and to waitForCardPresent and
     * waitForCardAbsent. Nothing is reported when the state stayed the same.
     */
    final void notifyCardStateChanged(int oldCardState, int newCardState) {
        if (oldCardState == newCardState) {
            return;
        }

        synchronized (mConfig) {
            mConfig.notifyAll();
        }
        manager.getChangeListener().onChange();
    }

    /**
     * Closes the link. The card state becomes unknown and a card returned by connect(String)
     * becomes unusable.
     */
    synchronized void disconnect() {
        BluetoothGatt gatt;
        synchronized (gattLock) {
            gatt = this.gatt;
            this.gatt = null;
            gattCallback = null;
            connectionState = 0;
            gattLock.notifyAll();
        }

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        onLinkClosed();
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        int preferredProtocols;
        if ("*".equals(protocol)) {
            preferredProtocols = 3;
        } else if ("T=0".equals(protocol)) {
            preferredProtocols = 1;
        } else if ("T=1".equals(protocol)) {
            preferredProtocols = 2;
        } else {
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }

        BluetoothCard card = this.card;
        if ((card != null) && card.valid && (connectionState == 2)) {
            if ((preferredProtocols == 3) || card.protocol.equals(protocol)) {
                return card;
            }
            throw new CardException("Cannot connect using " + protocol
                    + ", connection already established using " + card.protocol);
        }

        // A link or session that could not be set up completely is closed, so the next attempt
        // starts from the beginning
        boolean sessionReady = false;
        try {
            connect(timeouts.getConnectionTimeout());
            sessionReady = true;
        } catch (CommandException e) {
            throw new CardException("connect() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("connect() failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException("connect() failed", e);
        } catch (IllegalArgumentException e) {
            throw new CardException("connect() failed", e);
        } finally {
            if (!sessionReady) {
                disconnect();
            }
        }

        if (!isCardPresent()) {
            throw new CardNotPresentException("No card present");
        }

        try {
            // A card that is still powered gets a warm reset
            int mode;
            synchronized (mConfig) {
                mode = (mConfig.getCardState() > 2) ? 1 : 2;
            }
            byte[] atr = reset(mode, timeouts.getPowerTimeout());
            if (atr == null) {
                throw new CardException("No ATR");
            }

            int selectedProtocol = selectProtocol(preferredProtocols,
                    timeouts.getProtocolTimeout());
            String protocolName;
            if (selectedProtocol == 1) {
                protocolName = "T=0";
            } else if (selectedProtocol == 2) {
                protocolName = "T=1";
            } else {
                throw new CardException("Cannot select the protocol");
            }

            card = new BluetoothCard(atr, protocolName);
            this.card = card;
            return card;
        } catch (CommandException e) {
            throw new CardException("connect() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("connect() failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException("connect() failed", e);
        } catch (IllegalArgumentException e) {
            throw new CardException("connect() failed", e);
        }
    }

    @Override
    public boolean isCardPresent() throws CardException {
        synchronized (mConfig) {
            return mConfig.getCardState() >= 2;
        }
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCard(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCard(false, timeout);
    }

    /**
     * Waits until isCardPresent() equals present; false when timeout (0 without limit) expired.
     */
    private boolean waitForCard(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }

        synchronized (mConfig) {
            long deadline = deadline(timeout);
            try {
                while (isCardPresent() != present) {
                    if (!await(mConfig, timeout, deadline)) {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("waitForCard() failed", e);
            }

            return true;
        }
    }

    /**
     * The link as it is now; a NotConnectedException while it is not connected.
     */
    private BluetoothGatt currentGatt() throws NotConnectedException {
        synchronized (gattLock) {
            if ((connectionState != 2) || (gatt == null)) {
                throw new NotConnectedException("Device not connected");
            }

            return gatt;
        }
    }

    /**
     * Arms the wait for an operation; it must be called before the operation starts.
     */
    private BluetoothGatt beginOperation(int operation) throws NotConnectedException {
        synchronized (gattLock) {
            BluetoothGatt gatt = currentGatt();
            this.operation = operation;
            operationDone = false;
            operationStatus = BluetoothGatt.GATT_FAILURE;
            return gatt;
        }
    }

    private void endOperation() {
        synchronized (gattLock) {
            operation = OPERATION_NONE;
        }
    }

    private void awaitOperation(long timeout, String name) throws CommandException,
            InterruptedException, TimeoutException {
        synchronized (gattLock) {
            try {
                long deadline = deadline(timeout);
                while (!operationDone) {
                    if (connectionState != 2) {
                        throw new NotConnectedException("Device not connected");
                    }
                    if (!await(gattLock, timeout, deadline)) {
                        throw new TimeoutException(name + " timed out");
                    }
                }

                if (operationStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new CommandException(name + " failed with status " + operationStatus);
                }
            } finally {
                operation = OPERATION_NONE;
            }
        }
    }

    private void completeOperation(GattCallback callback, int operation, int status) {
        synchronized (gattLock) {
            if ((callback == gattCallback) && (this.operation == operation)) {
                operationDone = true;
                operationStatus = status;
                gattLock.notifyAll();
            }
        }
    }

    private void onConnectionStateChange(GattCallback callback, BluetoothGatt gatt,
            int newState) {
        boolean closed = false;
        synchronized (gattLock) {
            if (callback != gattCallback) {
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (this.gatt == null) {
                    this.gatt = gatt;
                }
                connectionState = 2;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.gatt = null;
                gattCallback = null;
                connectionState = 0;
                closed = true;
            }
            gattLock.notifyAll();
        }

        if (closed) {
            gatt.close();
            onLinkClosed();
        }
    }

    /**
     * Forgets the card, sets the card state to unknown, then wakes the reply waiters and reports
     * the change.
     */
    private void onLinkClosed() {
        BluetoothCard card = this.card;
        if (card != null) {
            card.valid = false;
            this.card = null;
        }

        int oldCardState;
        synchronized (mConfig) {
            oldCardState = mConfig.getCardState();
            mConfig.setCardState(0);
        }

        synchronized (responses) {
            responses.notifyAll();
        }
        notifyCardStateChanged(oldCardState, 0);
    }

    private void onNotification(GattCallback callback, BluetoothGattCharacteristic characteristic,
            byte[] value) {
        if (callback != gattCallback) {
            return;
        }

        synchronized (notificationLock) {
            if (value != null) {
                characteristic.setValue(value);
            }
            onCharacteristicChanged(characteristic);
        }
    }

    private static long deadline(long timeout) {
        return (timeout > 0) ? System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout) : 0;
    }

    /**
     * Waits on lock, whose monitor the caller holds, until notified or the deadline; false when
     * the deadline had passed already. A timeout of 0 or less waits without limit.
     */
    private static boolean await(Object lock, long timeout, long deadline)
            throws InterruptedException {
        if (timeout <= 0) {
            lock.wait();
            return true;
        }

        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
            return false;
        }

        TimeUnit.NANOSECONDS.timedWait(lock, remaining);
        return true;
    }

    /**
     * GATT callback of one link. On API 33 and up the value variants of the read and change
     * callbacks are the ones called; their value is copied into the characteristic first.
     */
    private final class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothReaderBase.this.onConnectionStateChange(this, gatt, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            completeOperation(this, OPERATION_DISCOVER_SERVICES, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            completeOperation(this, OPERATION_READ, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (value != null) {
                characteristic.setValue(value);
            }
            completeOperation(this, OPERATION_READ, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            completeOperation(this, OPERATION_WRITE, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            completeOperation(this, OPERATION_WRITE_DESCRIPTOR, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            onNotification(this, characteristic, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] value) {
            onNotification(this, characteristic, value);
        }
    }

    /**
     * The card in this terminal. Its basic channel sends APDUs through transmit(...), control
     * commands go through control(...), and disconnect powers the card off with reset(0).
     */
    private final class BluetoothCard extends Card {

        private final ATR atr;
        private final String protocol;
        private final CardChannel basicChannel = new BasicChannel();
        private volatile boolean valid = true;

        BluetoothCard(byte[] atr, String protocol) {
            this.atr = new ATR(atr);
            this.protocol = protocol;
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            checkValid();
            return basicChannel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            checkValid();
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() throws CardException {
            checkValid();
        }

        @Override
        public void endExclusive() throws CardException {
            checkValid();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command)
                throws CardException {
            checkValid();
            if (command == null) {
                throw new NullPointerException("Command must not be null");
            }

            synchronized (BluetoothReaderBase.this) {
                try {
                    return control(controlCode, command, 0, command.length,
                            timeouts.getControlTimeout());
                } catch (CommandException e) {
                    throw new CardException("transmitControlCommand() failed", e);
                } catch (TimeoutException e) {
                    throw new CardException("transmitControlCommand() failed", e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CardException("transmitControlCommand() failed", e);
                }
            }
        }

        @Override
        public void disconnect(boolean reset) throws CardException {
            if (!valid) {
                return;
            }

            synchronized (BluetoothReaderBase.this) {
                valid = false;
                if (BluetoothReaderBase.this.card == this) {
                    BluetoothReaderBase.this.card = null;
                }

                try {
                    reset(0);
                } catch (CommandException e) {
                    throw new CardException("disconnect() failed", e);
                } catch (TimeoutException e) {
                    throw new CardException("disconnect() failed", e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CardException("disconnect() failed", e);
                }
            }
        }

        private void checkValid() {
            if (!valid) {
                throw new IllegalStateException("Card has been disconnected");
            }
        }

        /**
         * Sends one APDU and returns the card's whole answer, status word included.
         */
        private byte[] transmitApdu(byte[] apdu) throws CardException {
            checkValid();
            synchronized (BluetoothReaderBase.this) {
                try {
                    byte[] response = transmit(apdu, 0, apdu.length, timeouts.getApduTimeout());
                    if (response.length < 2) {
                        throw new CardException("transmit() failed",
                                new InvalidResponseException("Response length is incorrect"));
                    }

                    return response;
                } catch (CommandException e) {
                    throw new CardException("transmit() failed", e);
                } catch (TimeoutException e) {
                    throw new CardException("transmit() failed", e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CardException("transmit() failed", e);
                }
            }
        }

        private final class BasicChannel extends CardChannel {

            @Override
            public Card getCard() {
                return BluetoothCard.this;
            }

            @Override
            public int getChannelNumber() {
                checkValid();
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                return new ResponseAPDU(transmitApdu(command.getBytes()));
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                if (response.isReadOnly()) {
                    throw new IllegalArgumentException("Response buffer is read-only");
                }

                byte[] apdu = new byte[command.remaining()];
                command.get(apdu);
                byte[] answer = transmitApdu(apdu);
                if (response.remaining() < answer.length) {
                    throw new CardException("Insufficient space in response buffer");
                }

                response.put(answer);
                return answer.length;
            }

            @Override
            public void close() throws CardException {
                throw new IllegalStateException("Cannot close the basic channel");
            }
        }
    }
}
