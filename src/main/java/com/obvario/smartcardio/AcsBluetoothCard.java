/*
 * Drives a smart-card reader over Bluetooth LE GATT. connect finds the reader's characteristics,
 * enables notifications and reads a version string that switches optional commands on. It then
 * runs a two-step challenge exchange that builds an AES session key. Every command is framed by
 * buildFrame as a header, a payload and a checksum byte, then written to the RX characteristic by
 * sendAndReceive, which encrypts and re-frames it once authenticated. Replies arrive as TX
 * notifications in onCharacteristicChanged, are reassembled by appendChunk, checked, decrypted
 * when needed and posted to the receiveResponse loop in sendAndReceive. Battery and card-state
 * notifications update fields shared under batteryLock and mConfig.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

final class AcsBluetoothCard extends BluetoothReaderBase {

    /**
     * Outcome of a parameter negotiation step
     */
    enum Result {
        SUCCESS, FAILURE, PENDING
    }

    // Service holding the version characteristic
    private static final UUID SERVICE_UUID = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");

    // Version characteristic UUID
    private static final UUID VERSION_CHARACTERISTIC_UUID = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");

    // Battery service UUID
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");

    // Status characteristic UUID
    private static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    // Protocol service UUID
    private static final UUID PROTOCOL_SERVICE_UUID = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");

    // RX characteristic UUID
    private static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");

    // TX characteristic UUID
    private static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");

    // Flow control characteristic UUID
    private static final UUID FLOW_CHARACTERISTIC_UUID = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    // Protocol service UUIDs
    static final UUID PROTOCOL_SERVICE_UUIDS[] = {PROTOCOL_SERVICE_UUID};

    /**
     * Command codes placed in the first byte of a frame by buildFrame; the payload follows a
     * two-byte little-endian length.
     */
    private static final byte ICCD_CMD_SET_PARAMETERS = 0x61;
    private static final byte ICCD_CMD_ICC_POWER_ON = 0x62;
    private static final byte ICCD_CMD_ICC_POWER_OFF = 0x63;
    private static final byte ICCD_CMD_GET_SLOT_STATUS = 0x65;
    private static final byte ICCD_CMD_TRANSMIT_EXTENDED_APDU = 0x67;
    private static final byte ICCD_CMD_ESCAPE = 0x6B;
    private static final byte ICCD_CMD_TRANSMIT_APDU = 0x6F;
    private static final byte ICCD_CMD_AUTHENTICATE_1 = 0x70;
    private static final byte ICCD_CMD_AUTHENTICATE_2 = 0x71;
    private static final byte ICCD_CMD_ENCRYPTED = 0x72;

    /**
     * Reply codes compared with the first reply byte after masking with REPLY_TYPE, so an error
     * reply such as 0x91 still matches ICCD_REPLY_TRANSMIT_APDU (0x11) and is then raised as a
     * CardResponseException.
     */
    private static final byte ICCD_REPLY_TRANSMIT_APDU = 0x11;
    private static final byte ICCD_REPLY_ICC_POWER_ON = 0x12;
    private static final byte ICCD_REPLY_ICC_POWER_OFF = 0x13;
    private static final byte ICCD_REPLY_SLOT_STATUS = 0x14;
    private static final byte ICCD_REPLY_ESCAPE = 0x15;
    private static final byte ICCD_REPLY_SET_PARAMETERS = 0x16;
    private static final byte ICCD_REPLY_TRANSMIT_EXTENDED_APDU = 0x17;
    private static final byte ICCD_REPLY_TIME_EXTENSION = 0x18;
    private static final byte ICCD_REPLY_AUTHENTICATE_1 = 0x20;
    private static final byte ICCD_REPLY_AUTHENTICATE_2 = 0x21;
    private static final byte ICCD_REPLY_XFR_STATUS_EXTENDED = 0x22;

    // Set in a reply that reports an error
    private static final byte REPLY_ERROR_BIT = (byte)0x80;
    /**
     * Masks off REPLY_ERROR_BIT to leave the message type.
     */
    private static final byte REPLY_TYPE = 0x7F;

    /**
     * The only control code that control accepts; any other code is rejected before anything is
     * sent.
     */
    private static final int CONTROL_CODE_ESCAPE_ACS = 3500;

    /**
     * Fixed timeouts that do not follow the caller's timeout: one for turning notifications off in
     * disconnect, one for every command write in sendAndReceive.
     */
    private static final long DISABLE_NOTIFICATION_TIMEOUT = 5000L;
    private static final long WRITE_TIMEOUT = 5000L;

    /**
     * One piece of an extended APDU exchange: a sequence/status byte and a window of data given by
     * offset and length; outgoing chunks point into the caller's command array instead of copying
     * it.
     */
    final class Chunk {
        private byte status;
        private byte[] data;
        private int offset;
        private int length;
    }

    /**
     * Collects TX notification chunks until appendChunk has seen the whole frame announced by the
     * first chunk's length field.
     */
    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

    /**
     * Found by service UUID during connect; connect throws CharacteristicNotFoundException unless
     * all five are present.
     */
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic flowCharacteristic;

    /**
     * False until both authentication replies check out; while true, sendAndReceive encrypts every
     * outgoing frame with sessionKey and encrypted replies are decrypted on arrival.
     */
    private boolean authenticated;

    /**
     * 16-byte AES key for the authentication exchange; setKey overwrites its contents in place and
     * does not replace the array.
     */
    private byte[] key =  {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                           (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                           (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                           (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,};
    /**
     * Filled from the first 8 bytes of the card challenge and the first 8 bytes of the host random
     * at the end of authentication.
     */
    private byte[] sessionKey = new byte[16];

    /**
     * Number of TX notifications still expected for the current frame; 0 means the next
     * notification starts a new frame. lastChunkSize is the exact length the final chunk must
     * have.
     */
    private int chunkCount;
    private int lastChunkSize;

    /**
     * Set only by parseVersion from the reader version; they choose whether setParameters runs and
     * whether transmit uses the chunked extended path.
     */
    private boolean setParametersSupported;
    private boolean extendedApduSupported;

    /**
     * Raw battery byte from the status characteristic, with a flag telling whether a read or a
     * notification has supplied it since connect.
     */
    private int batteryStatus;
    private boolean batteryStatusKnown;

    /**
     * Guards batteryStatus and batteryStatusKnown, which notifications and getBatteryStatus both
     * touch.
     */
    private final Object batteryLock = new Object();

    /**
     * Fixed reader capabilities stored in mConfig before any connection; connect only changes the
     * card state.
     */
    AcsBluetoothCard(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);

        mConfig.setProtocols(3);
        mConfig.setCardState(0);
        mConfig.setDefaultClock(4800);
        mConfig.setMaxClock(4800);
        mConfig.setDataRate(12903);
        mConfig.setMaxDataRate(600000);
        mConfig.setMaxIfsd(254);
    }

    /**
     * This reader reports no slot count and always returns 0.
     */
    @Override
    final int getSlotCount() {
        return 0;
    }

    /**
     * Sets up the link only when the connection state is 0, and authenticates whenever
     * authenticated is false. A later call on a live but unauthenticated link therefore repeats
     * only the challenge exchange.
     */
    @Override
    final void connect(long timeout) throws CommandException,
            InterruptedException, TimeoutException {
        // Connect
        if (getConnectionState() == 0) {
            // Clears per-connection state so nothing from an earlier link, such as half-received
            // chunks or a stale battery value, carries over.
            versionCharacteristic = null;
            statusCharacteristic = null;
            rxCharacteristic = null;
            txCharacteristic = null;
            receiveBuffer.reset();
            chunkCount = 0;
            lastChunkSize = 0;
            authenticated = false;
            batteryStatus = 0;
            batteryStatusKnown = false;
            setParametersSupported = false;
            extendedApduSupported = false;

            synchronized (mConfig) {
                mConfig.setCardState(0);
            }

            connectDevice(timeout);
            discoverServices(timeout);

            // Each wanted characteristic is looked up only under its own service UUID; services
            // with other UUIDs are skipped.
            List<BluetoothGattService> services = getServices();
            if (services != null) {
                for (BluetoothGattService service : services) {
                    UUID seviceUuid = service.getUuid();
                    if (seviceUuid != null) {
                        if (seviceUuid.equals(SERVICE_UUID)) {
                            versionCharacteristic =
                                    service.getCharacteristic(VERSION_CHARACTERISTIC_UUID);
                        } else if (seviceUuid.equals(BATTERY_SERVICE_UUID)) {
                            statusCharacteristic =
                                    service.getCharacteristic(STATUS_CHARACTERISTIC_UUID);
                        } else if (seviceUuid.equals(PROTOCOL_SERVICE_UUID)) {
                            // Commands are written to rxCharacteristic, and replies arrive as
                            // txCharacteristic notifications.
                            rxCharacteristic =
                                    service.getCharacteristic(RX_CHARACTERISTIC_UUID);
                            txCharacteristic =
                                    service.getCharacteristic(TX_CHARACTERISTIC_UUID);
                            flowCharacteristic =
                                    service.getCharacteristic(FLOW_CHARACTERISTIC_UUID);
                        }
                    }
                }
            }

            // All five must exist before any notification is enabled, because later code uses them
            // without null checks.
            if ((versionCharacteristic == null)
                    || (statusCharacteristic == null)
                    || (rxCharacteristic == null)
                    || (txCharacteristic == null)
                    || (flowCharacteristic == null)) {
                throw new CharacteristicNotFoundException
                        ("Characteristic not found");
            }

            // Enable status notification
            setCharacteristicNotification(statusCharacteristic, true, timeout);

            // Enable notification for transmission
            setCharacteristicNotification(txCharacteristic, true, timeout);

            // Enable notification for the flow control
            setCharacteristicNotification(flowCharacteristic, true, timeout);

            //  Read the version
            DebugLog.log();
            // The version is text read as UTF-8, and parseVersion uses it to decide which
            // commands are enabled.
            readCharacteristic(versionCharacteristic, timeout);

            // Parse the version
            String value = "";
            // A missing or empty value leaves the string empty; parseVersion then gets no digits
            // to parse.
            byte[] valueByte = versionCharacteristic.getValue();
            if ((valueByte != null) && (valueByte.length > 0)) {
                try {
                    value = new String(valueByte, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Do nothing
                }
            }
            DebugLog.log();
            parseVersion(value);
        }

        // Challenge 1: the reader sends 16 encrypted bytes, which are decrypted with key. The host
        // answers with key-decrypted (16 random host bytes + challenge 1). The reader proves the
        // key by returning bytes that decrypt back to the host random.
        if (!authenticated) {
            byte key[] = this.key;

            // Get challenge 1
            DebugLog.log();
            byte[] command = buildFrame(ICCD_CMD_AUTHENTICATE_1, null,
                    0, 0);
            byte[] response = sendAndReceive(command,
                    ICCD_REPLY_AUTHENTICATE_1, timeout);
            // 20 bytes is the minimum frame: a 3-byte header, a 16-byte block and a checksum; the
            // block is read from offset 3.
            if (response.length < 20) {
                // Invalid length
                throw new AuthenticationException("Authentication failed");
            }

            byte plain1[] = new byte[16];
            System.arraycopy(response, 3, plain1, 0, plain1.length);
            byte[] challenge1 = new byte[16];
            try {
                AesCipher.decrypt(key, plain1, 0, plain1.length, challenge1, 0);
            } catch (GeneralSecurityException e2) {
                DebugLog.log();
                throw new AuthenticationException("Authentication failed");
            }

            // Create response 1
            Random random = new SecureRandom();
            byte[] host = new byte[16];
            random.nextBytes(host);
            // Layout is host random in bytes 0..15 and challenge 1 in bytes 16..31; 32 bytes is
            // two AES blocks.
            byte[] hostChallenge = new byte[32];
            byte[] challenge2 = new byte[32];
            System.arraycopy(host, 0, hostChallenge, 0, 16);
            System.arraycopy(challenge1, 0, hostChallenge, 16, 16);
            try {
                AesCipher.decrypt(key, hostChallenge, 0, hostChallenge.length,
                        challenge2, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
                throw new AuthenticationException("Authentication failed");
            }

            // Get challenge 2
            command = buildFrame(ICCD_CMD_AUTHENTICATE_2, challenge2,
                    0, challenge2.length);
            response = sendAndReceive(command,
                    ICCD_REPLY_AUTHENTICATE_2, timeout);
            if (response.length < 20) {
                // Invalid length
                throw new AuthenticationException("Authentication failed");
            }

            byte plain2[] = new byte[16];
            System.arraycopy(response, 3, plain2, 0, plain2.length);
            byte[] hostResponse = new byte[16];
            try {
                AesCipher.decrypt(key, plain2, 0, plain2.length, hostResponse, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
                throw new AuthenticationException("Authentication failed");
            }
            // A mismatch means the reader used a different key, so the link stays unauthenticated
            // and the call throws.
            if (!Arrays.equals(host, hostResponse)) {
                // Client's host is not equal to the host response
                throw new AuthenticationException("Authentication failed");
            }

            // Create the session key
            System.arraycopy(challenge1, 0, sessionKey, 0, 8);
            System.arraycopy(host, 0, sessionKey, 8, 8);
            DebugLog.log();

            // Authentication succeeded
            authenticated = true;
            DebugLog.log();

            // Get slot status
            command = buildFrame(ICCD_CMD_GET_SLOT_STATUS, null, 0, 0);
            response = sendAndReceive(command,
                    ICCD_REPLY_SLOT_STATUS, timeout);
            // Status is the first payload byte, read only when the reply has more than 4 bytes. A
            // shorter reply counts as status 0 and sets card state 0.
            int slotStatus = 0;
            if (response.length > 4) {
                slotStatus = response[3] & 0xFF;
            }

            // Update the card state by the card status
            synchronized (mConfig) {
                // Status 1 sets card state 1. Statuses 2 and 3 raise the state to 2 only from 0 or
                // 1, so a higher state already reached is kept.
                switch (slotStatus) {
                case 1:
                    mConfig.setCardState(1);
                    break;
                case 2:
                case 3:
                    if (mConfig.getCardState() <= 1) {
                        mConfig.setCardState(2);
                    }
                    break;
                default:
                    mConfig.setCardState(0);
                    break;
                }
            }
        }
    }

    /**
     * Mode 1 powers the card off and on again, mode 2 only powers it on, and mode 0 only powers it
     * off. Modes 0 and any other value return null; modes 1 and 2 return the ATR.
     */
    @Override
    final byte[] reset(int mode, long timeout) throws CommandException,
            InterruptedException, TimeoutException {
        byte[] atr = null;

        // Reset the ATR parser
        mAtrParser.reset();

        switch (mode) {
        case 1:
        case 2:
            // Only mode 1 powers off first; the 10 ms pause separates the power-off from the
            // following power-on.
            if (mode == 1) {
                powerOff(timeout);

                Thread.sleep(10);
            }

            // Power on the card
            DebugLog.log();
            byte[] command = buildFrame(ICCD_CMD_ICC_POWER_ON, null,
                    0, 0);
            byte[] response = sendAndReceive(command,
                    ICCD_REPLY_ICC_POWER_ON, timeout);
            // The ATR is the reply minus the 3-byte header and the checksum; for example a 17-byte
            // reply yields a 13-byte ATR taken from offset 3.
            int atrLen = response.length - 4;
            if (atrLen <= 0) {
                // Invalid response
                throw new NoResponseException
                        ("Card is not responding to a reset");
            }

            atr = new byte[atrLen];
            System.arraycopy(response, 3, atr, 0, atr.length);
            // The parser gets its own copy, so the caller can change the returned array without
            // touching parsed data.
            mAtrParser.setAtr(atr.clone());

            synchronized (mConfig) {
                // Parse the ATR
                mAtrParser.parseAtr();

                // Parameters are re-sent only when the card state is already 6, so that after a
                // reset a card that had completed selectProtocol gets its settings back.
                if (setParametersSupported) {
                    if ((mConfig.getCardState() == 6)) {
                        setParameters(timeout);
                    }
                }
            }
            break;

        case 0:
            powerOff(timeout);

            synchronized (mConfig) {
                // Power-off lowers any state above 2 back to 2 and leaves states 0 and 1 as they
                // are.
                if ((mConfig.getCardState() >= 2)) {
                    mConfig.setCardState(2);
                }
            }
            break;
        }

        return atr;
    }

    /**
     * Checks preferredProtocols against both the terminal mask and the ATR flags, preferring bit 2
     * over bit 1. For example, preferred 3 with card flags 1 selects protocol 1. Returns the
     * protocol the parser ends up with, which is 0 when negotiation failed.
     */
    @Override
    final int selectProtocol(int preferredProtocols, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        int protocol;

        // Fails before any card traffic if the caller's bitmask shares no bit with the terminal
        // protocols.
        if ((mConfig.getProtocols() & preferredProtocols) == 0) {
            // No matched protocol with the terminal
            throw new ProtocolMismatchException(
                    "Preferred protocols does not match with the terminal");
        }

        if (((preferredProtocols & 2) != 0)
                && ((mAtrParser.getProtocolFlags() & 2) != 0)) {
            protocol = 2;
        } else if (((preferredProtocols & 1) != 0)
                && ((mAtrParser.getProtocolFlags() & 1) != 0)) {
            protocol = 1;
        } else {
            // Protocol mismatch
            throw new ProtocolMismatchException(
                    "Preferred protocols does not match with the card");
        }

        // With set-parameters support the choice is confirmed with the card; without it the
        // protocol is simply recorded and the state set to 6.
        if (setParametersSupported) {
            Result finished = Result.PENDING;
            FiDiParams ptsParams = mAtrParser.getPtsParams();

            // Runs at most twice. A failed first try with a non-zero bit-rate adjustment turns
            // adjustment off, resets the card and retries; a failed try with adjustment already 0
            // ends the loop.
            while (finished == Result.PENDING) {
                // Set parameters
                if ((protocol & 2) != 0) {
                    mAtrParser.setSelectedProtocol(2);
                } else {
                    mAtrParser.setSelectedProtocol(1);
                }

                try {
                    // Send ICC_SET_PARAMETERS
                    setParameters(timeout);
                    finished = Result.SUCCESS;
                } catch (CommandException e) {
                    // Do nothing
                    finished = Result.FAILURE;
                } catch (TimeoutException e) {
                    // Do nothing
                    finished = Result.FAILURE;
                }

                // Only on success are the PTS bit-rate and clock-rate indexes copied into the
                // parser as the ones in use.
                if (finished == Result.SUCCESS) {
                    // PTS is successful
                    mAtrParser.setBitRateIndex(ptsParams.getBitRateIndex());
                    mAtrParser.setClockRateIndex(ptsParams.getClockRateIndex());
                    break;
                } else {
                    if (ptsParams.getBitRateAdjustment() == 0) {
                        // Break if bit rate adjustment is disabled
                        break;
                    } else {
                        // Disable bit rate adjustment
                        ptsParams.setBitRateAdjustment(0);

                        try {
                            // Reset the card again
                            reset(1);
                            finished = Result.PENDING;
                        } catch (CommandException e) {
                            // Do nothing
                            finished = Result.FAILURE;
                        } catch (TimeoutException e) {
                            // Do nothing
                            finished = Result.FAILURE;
                        }
                    }
                }
            }

            if (finished == Result.SUCCESS) {
                synchronized (mConfig) {
                    mConfig.setCardState(6);
                }
            } else {
                // Clear selected protocol
                mAtrParser.setSelectedProtocol(0);
            }
        } else {
            mAtrParser.setSelectedProtocol(protocol);

            synchronized (mConfig) {
                mConfig.setCardState(6);
            }
        }

        protocol = mAtrParser.getSelectedProtocol();
        return protocol;
    }

    /**
     * Uses the chunked extended path when the version enabled it; otherwise sends the whole APDU
     * in one frame and strips the header and checksum from the reply.
     */
    @Override
    final byte[] transmit(byte[] command, int commandOffset, int commandLength,
            long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        byte[] response;

        if (extendedApduSupported) {
            response = transmitExtended(command, commandOffset, commandLength,
                    timeout);
        } else {
            // Transmit APDU
            DebugLog.log();
            byte[] rawCommand = buildFrame(ICCD_CMD_TRANSMIT_APDU, command,
                    commandOffset, commandLength);
            byte[] rawResponse = sendAndReceive(rawCommand,
                    ICCD_REPLY_TRANSMIT_APDU, timeout);
            // A reply shorter than 4 bytes yields an empty response array, never a negative
            // length.
            int responseLen = rawResponse.length - 4;
            if (responseLen < 0) {
                responseLen = 0;
            }

            response = new byte[responseLen];
            if (responseLen > 0) {
                System.arraycopy(rawResponse, 3, response, 0, response.length);
            }
        }

        return response;
    }

    /**
     * Passes the caller's bytes to the reader as an escape command and returns the reply payload
     * without its header and checksum.
     */
    @Override
    final byte[] control(int controlCode, byte[] command, int commandOffset,
            int commandLength, long timeout) throws CommandException,
            InterruptedException, TimeoutException {
        byte[] response;

        switch (controlCode) {
        case CONTROL_CODE_ESCAPE_ACS:
            // Transmit escape command
            DebugLog.log();
            byte[] rawCommand = buildFrame(ICCD_CMD_ESCAPE, command, commandOffset,
                    commandLength);
            byte[] rawResponse = sendAndReceive(rawCommand,
                    ICCD_REPLY_ESCAPE, timeout);
            int responseLen = rawResponse.length - 4;
            if (responseLen < 0) {
                responseLen = 0;
            }

            response = new byte[responseLen];
            if (responseLen > 0) {
                System.arraycopy(rawResponse, 3, response, 0, response.length);
            }
            break;

        default:
            throw new IllegalArgumentException("Invalid control code: " +
                    controlCode);
        }

        return response;
    }

    /**
     * A null key restores the same bytes the field starts with. A non-null key must be exactly 16
     * bytes and is copied, so later changes to the caller's array have no effect. The new key is
     * used only by the next authentication.
     */
    @Override
    final void setKey(byte key[]) {
        if (key == null){
            Arrays.fill(this.key, (byte) 0xFF);
        } else {
            if (key.length != this.key.length) {
                throw new IllegalArgumentException(
                        "Key length must be 16 bytes");
            }

            System.arraycopy(key, 0, this.key, 0, key.length);
        }
    }

    /**
     * Uses a cached value when a notification or earlier read already supplied one; otherwise
     * reads the status characteristic once. Command, interrupt and timeout failures are rethrown
     * as CardException.
     */
    @Override
    final synchronized int getBatteryStatus(long timeout) throws CardException {
        int batteryStatus;
        boolean batteryStatusKnown;
        int batteryLevel;

        DebugLog.log();

        // Throw an exception if the device has been disconnected
        checkConnected();

        // Copies the shared fields under batteryLock so the rest of the method works on a
        // consistent snapshot.
        synchronized (batteryLock) {
            batteryStatus = this.batteryStatus;
            batteryStatusKnown = this.batteryStatusKnown;
        }

        try {
            if (!batteryStatusKnown) {
                // Read the characteristic
                readCharacteristic(statusCharacteristic, timeout);

                // Get the battery value
                byte[] value = statusCharacteristic.getValue();
                if ((value == null) || (value.length <= 0)) {
                    // Null or zero length
                    throw new InvalidResponseException(
                            "Response length is incorrect");
                }

                batteryStatus = (value[0] & 0xff);

                // A notification may have stored a value during the read; it takes precedence and
                // the value just read is dropped.
                synchronized (batteryLock) {
                    if (!this.batteryStatusKnown) {
                        this.batteryStatus = batteryStatus;
                        this.batteryStatusKnown = true;
                    } else {
                        batteryStatus = this.batteryStatus;
                    }
                }
            }

            // Map the battery value to a level
            switch (batteryStatus) {
            case 0:
                batteryLevel = BluetoothTerminalManager.BATTERY_STATUS_NONE;
                break;
            case 254:
                batteryLevel = BluetoothTerminalManager.BATTERY_STATUS_FULL;
                break;
            case 255:
                batteryLevel = BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED;
                break;
            default:
                batteryLevel = BluetoothTerminalManager.BATTERY_STATUS_LOW;
                break;
            }

            DebugLog.log();
            return batteryLevel;
        } catch (CommandException e) {
            throw new CardException("getBatteryStatus() failed", e);
        } catch (InterruptedException e) {
            throw new CardException("getBatteryStatus() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("getBatteryStatus() failed", e);
        }
    }

    /**
     * Called for each notification. The characteristic is matched by object identity against the
     * three notified characteristics; empty values and other characteristics are ignored.
     */
    @Override
    final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Get value
        byte[] value = characteristic.getValue();
        if ((value == null) || (value.length <= 0)) {
            // Null or zero length value
            return;
        }

        DebugLog.log();
        DebugLog.dump();

        if (characteristic == statusCharacteristic) {
            // Process status change of the battery
            int batteryStatus = value[0] & 0xFF;
            DebugLog.log();

            synchronized (batteryLock) {
                this.batteryStatus = batteryStatus;
                batteryStatusKnown = true;
            }
        } else if (characteristic == txCharacteristic) {
            // Only a complete frame is examined. A frame that fails the checksum, or an encrypted
            // frame arriving before authentication, is dropped and nothing is posted, so the
            // waiting sendAndReceive keeps waiting.
            if (appendChunk(value)) {
                // Retrieve the received response
                byte[] response = receiveBuffer.toByteArray();
                DebugLog.log();
                DebugLog.dump();
                if (!isValidFrame(response)) {
                    // Invalid frame
                    DebugLog.log();
                    response = null;
                } else if (response[0] == ICCD_REPLY_XFR_STATUS_EXTENDED) {
                    if (!authenticated) {
                        // Should never get xfr status extended without being
                        // authenticated
                        DebugLog.log();
                        response = null;
                    } else {
                        // Decrypt
                        response = decryptResponse(response);
                        DebugLog.log();
                        DebugLog.dump();
                        // The decrypted plain frame carries its own checksum, so it is validated a
                        // second time.
                        if (!isValidFrame(response)) {
                            // Invalid frame after decryption
                            DebugLog.log();
                            response = null;
                        }
                    }
                }

                if (response != null) {
                    postResponse(response);
                }
            }
        } else if (characteristic == flowCharacteristic) {
            // Process the card state notification
            DebugLog.log();
            DebugLog.dump();
            // Only messages that start with 0x50 and have a second byte change state. 0x02 sets
            // state 1, and 0x03 raises the state to 2 only from 0 or 1. Other values are logged.
            if ((value.length > 1) && (value[0] == (byte) 0x50)) {
                int oldCardState;
                int newCardState;

                synchronized (mConfig) {
                    oldCardState = mConfig.getCardState();

                    switch (value[1]) {
                    case 0x02:
                        mConfig.setCardState(1);
                        break;
                    case 0x03:
                        if (mConfig.getCardState() <= 1) {
                            mConfig.setCardState(2);
                        }
                        break;
                    case 0x04:
                        DebugLog.log();
                        break;
                    default:
                        DebugLog.log();
                        break;
                    }

                    newCardState = mConfig.getCardState();
                }

                // Called outside the mConfig lock, with the values captured inside it, even when
                // the state did not change.
                notifyCardStateChanged(oldCardState, newCardState);
            }
        }
    }

    /**
     * Turns notifications off only while the connection state is 2. Each failure is logged and
     * ignored, so the next characteristic is still tried and super.disconnect always runs.
     */
    @Override
    final synchronized void disconnect() {
        DebugLog.log();

        if (getConnectionState() == 2) {
            DebugLog.log();
            if (statusCharacteristic != null) {
                try {
                    // Disable status notification
                    setCharacteristicNotification(statusCharacteristic, false,
                            DISABLE_NOTIFICATION_TIMEOUT);
                } catch (CommandException e) {
                    DebugLog.log();
                } catch (InterruptedException e) {
                    // Do nothing
                    DebugLog.log();
                } catch (TimeoutException e) {
                    // Do nothing
                    DebugLog.log();
                }
            }

            DebugLog.log();
            if (txCharacteristic != null) {
                try {
                    // Disable transmission and receiving data
                    setCharacteristicNotification(txCharacteristic, false,
                            DISABLE_NOTIFICATION_TIMEOUT);
                } catch (CommandException e) {
                    DebugLog.log();
                } catch (InterruptedException e) {
                    // Do nothing
                    DebugLog.log();
                } catch (TimeoutException e) {
                    // Do nothing
                    DebugLog.log();
                }
            }

            DebugLog.log();
            if (flowCharacteristic != null) {
                try {
                    // Disable notification for the flow control
                    setCharacteristicNotification(flowCharacteristic, false,
                            DISABLE_NOTIFICATION_TIMEOUT);
                } catch (CommandException e) {
                    DebugLog.log();
                } catch (InterruptedException e) {
                    // Do nothing
                    DebugLog.log();
                } catch (TimeoutException e) {
                    // Do nothing
                    DebugLog.log();
                }
            }
        }

        super.disconnect();
    }

    /**
     * Reassembles a frame sent as 20-byte notifications and returns true when the frame is
     * complete. The first chunk's length field plus 3 gives the total frame size. For example, 45
     * bytes gives chunks of 20, 20 and 5, while 40 bytes gives two full chunks.
     */
    private boolean appendChunk(byte[] chunk) {
        boolean finished = false;

        // A first chunk of 2 bytes or fewer cannot hold the length and is ignored; the next chunk
        // is again treated as a first chunk.
        if (chunkCount == 0) {
            // Get the byte length
            if (chunk.length > 2) {
                int dle = ((chunk[2] & 0xFF) << 8) | (chunk[1] & 0xFF);
                dle += 3;
                lastChunkSize = dle % 20;
                if (lastChunkSize == 0) {
                    lastChunkSize = 20;
                }

                chunkCount = dle / 20;
                if (lastChunkSize != 20) {
                    chunkCount++;
                }

                DebugLog.log();
                DebugLog.log();

                // Reset buffer
                receiveBuffer.reset();

                // Append the chunk to the receive buffer
                try {
                    receiveBuffer.write(chunk);
                } catch (IOException e) {
                    DebugLog.log();
                }

                // A frame that fits in one notification finishes at once; otherwise the first
                // chunk is counted off here.
                if (chunkCount == 1) {
                    finished = true;
                    chunkCount = 0;
                } else if (chunkCount > 1) {
                    chunkCount--;
                }
            }
        } else if (chunkCount == 1) {
            // Last chunk
            chunkCount = 0;

            // A final chunk of the wrong size drops the frame silently; the counter is already 0,
            // so the next notification starts a new frame.
            if (chunk.length == lastChunkSize) {
                finished = true;

                // Append the chunk to the receive buffer
                try {
                    receiveBuffer.write(chunk);
                } catch (IOException e) {
                    DebugLog.log();
                }
            }
        } else if (chunkCount > 1) {
            // Check the chunk length
            if (chunk.length == 20) {
                chunkCount--;
                // Append the chunk to the receive buffer
                try {
                    receiveBuffer.write(chunk);
                } catch (IOException e) {
                    DebugLog.log();
                }
            } else {
                // A short middle chunk abandons the frame. The buffer is kept but is reset when
                // the next first chunk arrives.
                chunkCount = 0;
            }
        }

        return finished;
    }

    /**
     * Decrypts everything between the 3-byte outer header and the trailing checksum with
     * sessionKey. The inner length field plus 3 gives the plain frame size, capped at the
     * decrypted length. For example, an inner field of 5 yields 8 bytes. Returns null when under
     * 16 bytes are encrypted or decryption throws.
     */
    private byte[] decryptResponse(byte[] response) {
        byte plainResponse[];

        // Encrypted length excludes the 3-byte header and the checksum
        int encryptedLen = response.length - 3 - 1;

        if (encryptedLen < 16) {
            // Invalid length
            return null;
        }

        // Decrypt
        byte[] decryptedResponse = new byte[encryptedLen];
        try {
            AesCipher.decrypt(sessionKey, response, 3,
                    encryptedLen, decryptedResponse, 0);
        } catch (GeneralSecurityException e) {
            DebugLog.log();
            return null;
        }

        // Get actual length
        int actualResponseLen = ((decryptedResponse[2] & 0xFF) << 8)
                | (decryptedResponse[1] & 0xFF);
        actualResponseLen += 3;
        if (actualResponseLen >= encryptedLen) {
            actualResponseLen = encryptedLen;
        }

        plainResponse = new byte[actualResponseLen];
        System.arraycopy(decryptedResponse, 0, plainResponse, 0, actualResponseLen);

        return plainResponse;
    }

    private void powerOff(long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        DebugLog.log();
        byte[] command = buildFrame(ICCD_CMD_ICC_POWER_OFF, null, 0, 0);
        sendAndReceive(command, ICCD_REPLY_ICC_POWER_OFF, timeout);
    }

    /**
     * Sends the APDU in pieces of at most 261 bytes tagged 0x00 for a single piece, 0x01 for the
     * first, 0x03 for a middle and 0x02 for the last piece. For example, 600 bytes go as 261
     * (0x01), 261 (0x03) and 78 (0x02). The response is then collected from replies.
     */
    private byte[] transmitExtended(byte[] command, int commandOffset, int commandLength,
                                    long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] response;
        Chunk chunk;
        Chunk reply;
        final int CHUNK_SIZE = 256 + 5;

        int chunkLen;
        byte chunkSeq;
        if (commandLength > CHUNK_SIZE) {
            chunkLen = CHUNK_SIZE;
            chunkSeq = 0x01;
        } else {
            chunkLen = commandLength;
            chunkSeq = 0x00;
        }

        chunk = new Chunk();
        chunk.data = command;
        chunk.offset = commandOffset;
        chunk.length = chunkLen;
        chunk.status = chunkSeq;
        reply = exchangeChunk(chunk, timeout);

        // Each reply replaces the previous one, so response gathering starts from the reply to the
        // final command piece.
        int remaining = commandLength - chunkLen;
        int offset = chunkLen;
        while (remaining > 0) {
            if (remaining > CHUNK_SIZE) {
                chunkLen = CHUNK_SIZE;
                chunkSeq = 0x03;
            } else {
                chunkLen = remaining;
                chunkSeq = 0x02;
            }

            chunk.offset = commandOffset + offset;
            chunk.length = chunkLen;
            chunk.status = chunkSeq;
            reply = exchangeChunk(chunk, timeout);

            remaining -= chunkLen;
            offset += chunkLen;
        }

        // Request the remaining response with an empty chunk
        chunk.data = null;
        chunk.offset = 0;
        chunk.length = 0;
        // Status 0x10 with no data asks the reader for the next response piece.
        chunk.status = 0x10;
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        boolean finished = false;
        while (!finished) {
            // Append the chunk to the buffer
            if ((reply.data != null) && (reply.length > 0)) {
                try {
                    bufferStream.write(reply.data);
                } catch (IOException e) {
                    DebugLog.log();
                }
            }

            chunkSeq = reply.status;
            // Reply statuses 0x01, 0x03 and 0x10 mean more data follows; any other status ends
            // collection with the data gathered so far.
            if ((chunkSeq == 0x01) || (chunkSeq == 0x03) || (chunkSeq == 0x10)) {
                // More response data is pending
                reply = exchangeChunk(chunk, timeout);
            } else {
                finished = true;
            }
        }

        response = bufferStream.toByteArray();
        return response;
    }

    /**
     * Sends one extended chunk as a status byte followed by its data, and parses the reply. The
     * reply status is at offset 3 and the data runs from offset 4 up to the checksum. For example,
     * a 10-byte reply gives 5 data bytes.
     */
    private Chunk exchangeChunk(Chunk chunkIn, long timeout) throws CommandException,
            InterruptedException, TimeoutException {
        byte[] command;
        byte[] commandData;
        byte[] response;

        // Transmit APDU
        DebugLog.log();
        commandData = new byte[chunkIn.length + 1];
        commandData[0] = chunkIn.status;
        if ((chunkIn.data != null) && (chunkIn.length > 0)) {
            System.arraycopy(chunkIn.data, chunkIn.offset, commandData, 1, chunkIn.length);
        }
        command = buildFrame(ICCD_CMD_TRANSMIT_EXTENDED_APDU,
                commandData, 0, commandData.length);
        response = sendAndReceive(command, ICCD_REPLY_TRANSMIT_EXTENDED_APDU, timeout);

        Chunk chunkOut = new Chunk();
        // A reply of 4 bytes or fewer leaves the status at 0, which transmitExtended treats as the
        // end of the response.
        if (response.length > 4) {
            chunkOut.status = response[3];
        }

        chunkOut.length = response.length - 5;
        if (chunkOut.length < 0) {
            chunkOut.length = 0;
        }
        chunkOut.data = new byte[chunkOut.length];
        if (chunkOut.length > 0) {
            System.arraycopy(response, 4, chunkOut.data, 0, chunkOut.length);
        }

        return chunkOut;
    }

    /**
     * Builds the set-parameters payload from the parser's selected protocol and PTS values.
     * Protocol 1 gives 6 bytes and protocol 2 gives 8 bytes that include the T1Params fields. Any
     * other selected protocol, including 0, throws IllegalArgumentException.
     */
    private void setParameters(long timeout) throws CommandException, InterruptedException,
            TimeoutException {
        byte[] command;
        byte[] commandData;

        // Fill in the command data by the ATR parameters
        DebugLog.log();
        FiDiParams ptsParams = mAtrParser.getPtsParams();
        int selectedProtocol = mAtrParser.getSelectedProtocol();
        switch (selectedProtocol) {
        case 1:
            commandData = new byte[6];

            commandData[0] = (byte) 0x00; // Protocol type
            // Packs the clock-rate index in the high nibble and the bit-rate index in the low
            // nibble; clock 1 with bit rate 3 gives 0x13.
            commandData[1] = (byte) ((ptsParams.getClockRateIndex() << 4)
                    | (ptsParams.getBitRateIndex()));
            commandData[2] = 0;
            if (mAtrParser.isDirectConvention()) {
                commandData[2] |= 0x02;
            }
            commandData[3] = (byte) mAtrParser.getExtraGuardTime();
            commandData[4] = (byte) mAtrParser.getTiming().getWaitingInteger();
            commandData[5] = 0;
            break;

        case 2:
            T1Params t1Params = mAtrParser.getT1Params();
            int ifsc = t1Params.getIfsc();

            commandData = new byte[8];

            commandData[0] = 0x01; // Protocol type
            commandData[1] = (byte) ((ptsParams.getClockRateIndex() << 4)
                    | (ptsParams.getBitRateIndex()));
            commandData[2] = 0;
            if (mAtrParser.isDirectConvention()) {
                commandData[2] |= 0x02;
            }
            // For protocol 2 this byte also gets 0x10 and the checksum type on top of the
            // direct-convention bit 0x02.
            commandData[2] |= 0x10;
            commandData[2] |= t1Params.getChecksumType();
            commandData[3] = (byte) mAtrParser.getExtraGuardTime();
            commandData[4] = (byte) ((t1Params.getBwi() << 4) | t1Params.getCwi());
            commandData[5] = 0;
            // An IFSC of 0 or 255 is replaced with 32; every other value is sent unchanged.
            commandData[6] = (byte) ((ifsc == 0) || (ifsc == 255) ? 32 : ifsc);
            commandData[7] = 0;
            break;

        default:
            throw new IllegalArgumentException("Invalid selected protocol");
        }

        // Transmit ICC_SET_PARAMETERS command
        command = buildFrame(ICCD_CMD_SET_PARAMETERS, commandData, 0, commandData.length);
        sendAndReceive(command, ICCD_REPLY_SET_PARAMETERS, timeout);
    }

    /**
     * Sends one frame and waits for the reply whose type, with REPLY_ERROR_BIT masked off, equals
     * replyType. Returns the whole plain reply frame, header and checksum included. Requires
     * connection state 2.
     */
    private byte[] sendAndReceive(byte[] command, byte replyType, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        // Throw an exception if the device has been disconnected
        if (getConnectionState() != 2) {
            throw new NotConnectedException("Device not connected");
        } else if ((rxCharacteristic == null) || (txCharacteristic == null)) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        byte[] response = null;
        boolean replyReceived = false;
        // Counts replies that are neither the expected type nor a time extension; the tenth such
        // reply aborts the command.
        int invalidMsgCount = 10; // Max. invalid message during a command

        if (authenticated) {
            byte[] encryptedCommand = null;
            try {
                encryptedCommand = AesCipher.encrypt(sessionKey, command);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
                throw new AuthenticationException("Encryption failed");
            }

            // The encrypted bytes become the payload of a new encrypted-command frame, so the
            // reader sees an outer header and checksum around the ciphertext.
            command = buildFrame(ICCD_CMD_ENCRYPTED, encryptedCommand, 0,
                    encryptedCommand == null ? 0 : encryptedCommand.length);
        }

        // Clear all old response available
        clearResponses();

        // Send command
        writeCharacteristic(rxCharacteristic, command, WRITE_TIMEOUT);

        // Wait for reply
        long waitingTime = timeout;
        while (!replyReceived) {
            response = receiveResponse(waitingTime);
            if (response != null) {
                // A null result from receiveResponse skips the checks and simply waits again with
                // the normal time.
                byte message = (byte) (response[0] & REPLY_TYPE);

                if (message == replyType) {
                    boolean error = ((response[0] & REPLY_ERROR_BIT) != 0);
                    if (error) {
                        int errorCode = -1;

                        if (response.length > 4) {
                            errorCode = response[3] & 0xFF;
                        }

                        // The error code is the first payload byte, or -1 when the reply has 4
                        // bytes or fewer.
                        throw new CardResponseException(errorCode);
                    }

                    replyReceived = true;
                } else if ((message == ICCD_REPLY_TIME_EXTENSION) && (response.length > 5)) {
                    // Time extension request
                    // Change waiting time to BWT * bTimeoutExtTypeRspApdu
                    long bTimeoutExtTypeRspApdu = response[4] & 0xFF;
                    if (bTimeoutExtTypeRspApdu > 0) {
                        waitingTime = bTimeoutExtTypeRspApdu * timeout;
                    } else {
                        waitingTime = timeout;
                    }

                    DebugLog.log();
                    continue;
                } else {
                    invalidMsgCount--;
                    if (invalidMsgCount <= 0) {
                        throw new UnexpectedMessageException("Unexpected message type: " +
                                message + " (" + replyType + ")");
                    }
                }
            }

            // Restore the normal waiting time
            waitingTime = timeout;
        }

        return response;
    }

    /**
     * Builds [command, length low, length high, data..., checksum]. The length counts the data
     * plus the checksum byte, so an empty frame is 4 bytes with length 1 and 16 data bytes give a
     * 20-byte frame with length 17. A null data array or a non-positive length sends no data.
     */
    private static byte[] buildFrame(byte command, byte[] data, int offset, int length) {
        byte[] frame;
        int dataLength = 1;
        int frameSize = 4;

        if ((data != null) && (length > 0)) {
            dataLength += length;
            frameSize += length;
        }

        // Build the frame
        frame = new byte[frameSize];
        frame[0] = command;
        frame[1] = (byte) dataLength;
        frame[2] = (byte) (dataLength >> 8);
        if ((data != null) && (length > 0)) {
            System.arraycopy(data, offset, frame, 3, length);
        }

        // Checksum
        frame[frame.length - 1] = calculateChecksum(frame, 0, frame.length - 1);

        DebugLog.log();
        DebugLog.dump();
        return frame;
    }

    /**
     * A frame is valid when it is non-null, has at least 4 bytes and its last byte equals the
     * checksum of the bytes before it.
     */
    private static boolean isValidFrame(byte frame[]) {
        boolean validFrame = false;

        if ((frame != null) && (frame.length >= 4)) {
            byte checksum = calculateChecksum(frame, 0, frame.length - 1);
            if (checksum == frame[frame.length - 1]) {
                validFrame = true;
            }
        }

        return validFrame;
    }

    /**
     * Splits the version at '.' and keeps only the digits of the first two parts; text after a
     * second dot and non-digit characters are ignored. For example "v1.20a" gives major 1 and
     * minor 20. A part with no digits makes Integer.parseInt throw NumberFormatException.
     */
    private void parseVersion(String version) {
        int major;
        int minor;

        DebugLog.log();
        String majorStr = "";
        String minorStr = "";
        String[] parts = {majorStr, minorStr};
        int partsIx = 0;
        for (int i = 0; i < version.length(); i++) {
            char ch = version.charAt(i);
            if (partsIx < parts.length) {
                if (ch == '.') {
                    partsIx++;
                } else if ((ch >= '0') && (ch <= '9')) {
                    parts[partsIx] += ch;
                }
            }
        }

        major = Integer.parseInt(parts[0]);
        minor = Integer.parseInt(parts[1]);

        DebugLog.log();
        DebugLog.log();

        setParametersSupported = false;
        extendedApduSupported = false;

        // Major 0 enables nothing. Majors 1 and 2 enable set-parameters from minor 12 and 2
        // respectively, and both commands from minor 20 and 10. Major 3 enables extended APDUs
        // from minor 2 and both from minor 10. Major 6 enables set-parameters at minor 0 and both
        // above 0. Any other major enables both.
        switch (major) {
        case 0:
            setParametersSupported = false;
            extendedApduSupported = false;
            break;
        case 1:
            if (minor < 20) {
                if (minor >= 12) {
                    setParametersSupported = true;
                }
            } else {
                setParametersSupported = true;
                extendedApduSupported = true;
            }
            break;
        case 2:
            if (minor < 10) {
                if (minor >= 2) {
                    setParametersSupported = true;
                }
            } else {
                setParametersSupported = true;
                extendedApduSupported = true;
            }
            break;
        case 3:
            if (minor < 10) {
                if (minor >= 2) {
                    extendedApduSupported = true;
                }
            } else {
                setParametersSupported = true;
                extendedApduSupported = true;
            }
            break;
        case 6:
            if (minor > 0) {
                setParametersSupported = true;
                extendedApduSupported = true;
            } else if (minor == 0) {
                setParametersSupported = true;
            }
            break;
        default:
            setParametersSupported = true;
            extendedApduSupported = true;
            break;
        }

        DebugLog.log();
        DebugLog.log();
    }
}
