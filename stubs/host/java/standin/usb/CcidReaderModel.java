/*
 * Stands in for a USB smart card reader of the CCID class (0x0B) with one slot, holding the card
 * stand-in. Its raw descriptors (device, configuration, interface, CCID class descriptor, bulk
 * endpoints 0x02 OUT / 0x82 IN) declare the vendor id, product id and exchange level it is given,
 * and it answers the CCID messages written to its bulk OUT endpoint on its bulk IN endpoint:
 * PC_to_RDR_IccPowerOn / IccPowerOff / GetSlotStatus / SetParameters / GetParameters, and
 * PC_to_RDR_XfrBlock at its level: whole short APDUs, extended APDUs in chained blocks
 * (wLevelParameter 1/3/2, answers in blocks of 261 bytes asked for with 0x10), or T=1 blocks
 * (I, R and S blocks with LRC, default IFSD 32). ShadowCcidUsbDeviceConnection carries the bytes.
 * T=1 line noise (garbleBlocks) and the card's IFS request (requestIfsc) can be played.
 */
package standin.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Shadows;

import standin.card.EsignatureCard;

public class CcidReaderModel {

    /** Exchange levels, as dwFeatures carries them. */
    public static final int LEVEL_TPDU = 0x00010000;
    public static final int LEVEL_SHORT_APDU = 0x00020000;
    public static final int LEVEL_EXTENDED_APDU = 0x00040000;

    private static final int MAX_MESSAGE = 271;
    private static final int BLOCK = MAX_MESSAGE - 10;
    private static final int PACKET = 64;
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(2);

    private final int vendorId;
    private final int productId;
    private final int level;
    private final UsbDevice device;
    private final byte[] rawDescriptors;
    private final List<String> log = new ArrayList<>();

    private EsignatureCard card;
    private boolean powered;
    private byte[] parameters = {0x11, 0x10, 0x00, 0x4D, 0x00, 0x20, 0x00};

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final Deque<byte[]> answers = new ArrayDeque<>();
    private int answerOffset;

    // extended APDU level
    private ByteArrayOutputStream command;
    private byte[] answer;
    private int answerSent;

    // T=1
    private int cardSequence;
    private int hostSequence;
    private int ifsd;
    private ByteArrayOutputStream blockCommand;
    private byte[] blockAnswer;
    private int blockAnswerSent;
    private byte[] lastBlock;
    private int ifsc;
    private int ifsRequest;
    private int garbled;

    public CcidReaderModel(int vendorId, int productId, int level, EsignatureCard card) {
        this(vendorId, productId, level, card, "Stand-in", "CCID USB Reader");
    }

    public CcidReaderModel(int vendorId, int productId, int level, EsignatureCard card, String manufacturer, String product) {
        if (level != LEVEL_TPDU && level != LEVEL_SHORT_APDU && level != LEVEL_EXTENDED_APDU) {
            throw new IllegalArgumentException("Unknown exchange level " + Integer.toHexString(level));
        }
        this.vendorId = vendorId;
        this.productId = productId;
        this.level = level;
        this.card = card;
        this.rawDescriptors = descriptors();
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface ccid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        String name = String.format("/dev/bus/usb/001/%03d", NEXT_ADDRESS.getAndIncrement());
        this.device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public int getLevel() {
        return level;
    }

    public byte[] getRawDescriptors() {
        return rawDescriptors.clone();
    }

    /** Puts a card in the slot, or takes it out (null). */
    public synchronized void setCard(EsignatureCard card) {
        this.card = card;
        this.powered = false;
    }

    /** T=1 line noise: the next n blocks from the host arrive with a bad LRC, so the card asks for them again. */
    public synchronized void garbleBlocks(int n) {
        garbled = n;
    }

    /**
     * T=1: the card sends S(IFS request) for this IFSC in place of the next block of a chained
     * answer; a host I-block longer than the IFSC then is logged as "over IFSC".
     */
    public synchronized void requestIfsc(int size) {
        ifsRequest = size;
    }

    /** What the reader was sent, one line a CCID message (and a T=1 block or APDU block in it). */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** Lists the device in the UsbManager (no permission yet) and connects it to the shadow. */
    public UsbDevice attach(Context context) {
        ShadowCcidUsbDeviceConnection.register(this);
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** attach, and the system's USB_DEVICE_ATTACHED broadcast. */
    public UsbDevice plugIn(Context context) {
        attach(context);
        ShadowCcidUsbManager.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Removes the device (its connections stop working) and sends USB_DEVICE_DETACHED. */
    public void unplug(Context context) {
        ShadowCcidUsbDeviceConnection.unregister(this);
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        ShadowCcidUsbManager.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private byte[] descriptors() {
        int features = level | (level == LEVEL_TPDU ? 0x38 : 0x04BA);
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // device: USB 2.0, class per interface, EP0 64 bytes, strings 1/2, one configuration
        put(d, 18, 0x01, 0x00, 0x02, 0, 0, 0, 64, vendorId, vendorId >> 8, productId, productId >> 8, 0x00, 0x01, 1, 2, 0, 1);
        // configuration: 86 bytes in all, one interface, bus powered, 100 mA
        put(d, 9, 0x02, 86, 0, 1, 1, 0, 0x80, 50);
        put(d, 9, 0x04, 0, 0, 2, UsbConstants.USB_CLASS_CSCID, 0, 0, 0);
        // CCID 1.10: one slot, 5/3/1.8 V, T=0 and T=1, 4 MHz, 10752 bps, IFSD 254
        put(d, 54, 0x21, 0x10, 0x01, 0, 0x07);
        putInt(d, 3);
        putInt(d, 4000);
        putInt(d, 4000);
        put(d, 0);
        putInt(d, 10752);
        putInt(d, 10752);
        put(d, 0);
        putInt(d, 254);
        putInt(d, 0);
        putInt(d, 0);
        putInt(d, features);
        putInt(d, MAX_MESSAGE);
        put(d, 0xFF, 0xFF, 0, 0, 0, 1);
        put(d, 7, 0x05, 0x02, 0x02, PACKET, 0, 0);
        put(d, 7, 0x05, 0x82, 0x02, PACKET, 0, 0);
        return d.toByteArray();
    }

    private static void put(ByteArrayOutputStream d, int... bytes) {
        for (int b : bytes) {
            d.write(b);
        }
    }

    private static void putInt(ByteArrayOutputStream d, int v) {
        put(d, v, v >> 8, v >> 16, v >> 24);
    }

    /** Bytes written to bulk OUT: whole messages are answered, a part waits for the rest. */
    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        written.write(buffer, offset, length);
        while (written.size() > 0) {
            byte[] bytes = written.toByteArray();
            int type = bytes[0] & 0xFF;
            if (type < 0x61 || type > 0x73) {
                // not a CCID command: the reader takes the whole transfer as one and refuses it
                written.reset();
                log.add(String.format("not a CCID message: %02X, %d bytes", type, bytes.length));
                answer(0x81, bytes.length > 6 ? bytes[6] : 0, 0x40, 0x00, 0, new byte[0]);
                break;
            }
            if (bytes.length < 10) {
                break;
            }
            long total = 10 + readInt(bytes, 1);
            if (total > 10 + 65544) {
                written.reset();
                answer(0x81, bytes[6], 0x40, 0x01, 0, new byte[0]);
                break;
            }
            if (bytes.length < total) {
                break;
            }
            written.reset();
            written.write(bytes, (int) total, bytes.length - (int) total);
            handle(Arrays.copyOf(bytes, (int) total));
        }
        return length;
    }

    /** Reads from bulk IN: at most the rest of the oldest answer; -1 (a time-out) when there is none. */
    synchronized int bulkIn(byte[] buffer, int offset, int length) {
        byte[] next = answers.peek();
        if (next == null) {
            return -1;
        }
        int n = Math.min(length, next.length - answerOffset);
        System.arraycopy(next, answerOffset, buffer, offset, n);
        answerOffset += n;
        if (answerOffset == next.length) {
            answers.poll();
            answerOffset = 0;
        }
        return n;
    }

    private void handle(byte[] message) {
        int type = message[0] & 0xFF;
        byte sequence = message[6];
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        switch (type) {
            case 0x62:
                log.add("PC_to_RDR_IccPowerOn");
                resetExchange();
                if (card == null) {
                    answer(0x80, sequence, 0x40, 0xFE, 0, new byte[0]);
                } else {
                    powered = true;
                    answer(0x80, sequence, 0, 0, 0, card.getAtr());
                }
                break;
            case 0x63:
                log.add("PC_to_RDR_IccPowerOff");
                powered = false;
                resetExchange();
                answer(0x81, sequence, 0, 0, 0, new byte[0]);
                break;
            case 0x65:
                log.add("PC_to_RDR_GetSlotStatus");
                answer(0x81, sequence, 0, 0, 0, new byte[0]);
                break;
            case 0x61:
                int protocol = message[7];
                log.add("PC_to_RDR_SetParameters T=" + protocol + " " + hex(data, data.length));
                if (card == null) {
                    answer(0x82, sequence, 0x40, 0xFE, protocol, new byte[0]);
                } else if ((protocol != 0 || data.length != 5) && (protocol != 1 || data.length != 7)) {
                    answer(0x82, sequence, 0x40, protocol > 1 ? 7 : 1, protocol, new byte[0]);
                } else {
                    parameters = data;
                    answer(0x82, sequence, 0, 0, protocol, data);
                }
                break;
            case 0x6C:
                log.add("PC_to_RDR_GetParameters");
                answer(0x82, sequence, 0, 0, parameters.length == 7 ? 1 : 0, parameters);
                break;
            case 0x6F:
                xfrBlock(sequence, (message[8] & 0xFF) | (message[9] & 0xFF) << 8, data);
                break;
            default:
                log.add(String.format("unsupported CCID message %02X", type));
                answer(0x81, sequence, 0x40, 0x00, 0, new byte[0]);
                break;
        }
    }

    private void xfrBlock(byte sequence, int wLevel, byte[] data) {
        if (card == null || !powered) {
            log.add("PC_to_RDR_XfrBlock with no powered card");
            answer(0x80, sequence, 0x40, 0xFE, 0, new byte[0]);
            return;
        }
        if (level == LEVEL_TPDU) {
            t1Block(sequence, data);
            return;
        }
        log.add(String.format("PC_to_RDR_XfrBlock level %d: %s", wLevel, hex(data, 8)));
        if (level == LEVEL_SHORT_APDU) {
            if (wLevel != 0 || data.length > BLOCK) {
                answer(0x80, sequence, 0x40, wLevel != 0 ? 8 : 1, 0, new byte[0]);
            } else {
                answer(0x80, sequence, 0, 0, 0, card.transmit(data));
            }
            return;
        }
        if (data.length > BLOCK || (wLevel == 2 || wLevel == 3) && command == null || wLevel == 0x10 && answer == null) {
            answer(0x80, sequence, 0x40, data.length > BLOCK ? 1 : 8, 0, new byte[0]);
            return;
        }
        switch (wLevel) {
            case 0:
                command = null;
                answer = card.transmit(data);
                answerSent = 0;
                answerBlock(sequence);
                break;
            case 1:
            case 3:
                if (wLevel == 1) {
                    command = new ByteArrayOutputStream();
                }
                command.write(data, 0, data.length);
                answer(0x80, sequence, 0, 0, 0x10, new byte[0]);
                break;
            case 2:
                command.write(data, 0, data.length);
                answer = card.transmit(command.toByteArray());
                command = null;
                answerSent = 0;
                answerBlock(sequence);
                break;
            case 0x10:
                answerBlock(sequence);
                break;
            default:
                answer(0x80, sequence, 0x40, 8, 0, new byte[0]);
                break;
        }
    }

    /** The next block of an extended APDU answer; bChainParameter 0 whole, 1 first, 3 middle, 2 last. */
    private void answerBlock(byte sequence) {
        int n = Math.min(BLOCK, answer.length - answerSent);
        boolean first = answerSent == 0;
        boolean more = answerSent + n < answer.length;
        byte[] block = Arrays.copyOfRange(answer, answerSent, answerSent + n);
        answerSent += n;
        if (!more) {
            answer = null;
        }
        answer(0x80, sequence, 0, 0, first ? (more ? 1 : 0) : (more ? 3 : 2), block);
    }

    private void t1Block(byte sequence, byte[] block) {
        int pcb = block.length > 1 ? block[1] & 0xFF : 0;
        if (garbled > 0 || block.length < 4 || (block[2] & 0xFF) != block.length - 4 || lrc(block, block.length - 1) != block[block.length - 1]) {
            garbled = Math.max(0, garbled - 1);
            log.add("T=1 bad block " + hex(block, 8));
            sendBlock(sequence, 0x81 | hostSequence << 4, new byte[0]);
            return;
        }
        byte[] inf = Arrays.copyOfRange(block, 3, block.length - 1);
        if ((pcb & 0x80) == 0) {
            boolean more = (pcb & 0x20) != 0;
            log.add(String.format("T=1 I(%d%s) %d bytes", pcb >> 6 & 1, more ? ",M" : "", inf.length));
            if (inf.length > ifsc) {
                log.add("T=1 I-block over IFSC " + ifsc);
            }
            if ((pcb >> 6 & 1) != hostSequence) {
                sendBlock(sequence, 0x82 | hostSequence << 4, new byte[0]);
                return;
            }
            hostSequence ^= 1;
            if (blockCommand == null) {
                blockCommand = new ByteArrayOutputStream();
            }
            blockCommand.write(inf, 0, inf.length);
            if (more) {
                sendBlock(sequence, 0x80 | hostSequence << 4, new byte[0]);
                return;
            }
            blockAnswer = card.transmit(blockCommand.toByteArray());
            blockAnswerSent = 0;
            blockCommand = null;
            sendAnswerBlock(sequence);
        } else if ((pcb & 0xC0) == 0x80) {
            log.add(String.format("T=1 R(%d)", pcb >> 4 & 1));
            if (blockAnswer != null && (pcb >> 4 & 1) == cardSequence && ifsRequest > 0) {
                sendBlock(sequence, 0xC1, new byte[]{(byte) ifsRequest});
                ifsRequest = 0;
            } else if (blockAnswer != null && (pcb >> 4 & 1) == cardSequence) {
                sendAnswerBlock(sequence);
            } else if (lastBlock != null) {
                answer(0x80, sequence, 0, 0, 0, lastBlock);
            } else {
                sendBlock(sequence, 0x82 | hostSequence << 4, new byte[0]);
            }
        } else {
            log.add(String.format("T=1 S(%02X)", pcb));
            switch (pcb & 0x3F) {
                case 0x00:
                    resetExchange();
                    break;
                case 0x01:
                    ifsd = inf.length == 1 ? inf[0] & 0xFF : ifsd;
                    break;
                case 0x02:
                    blockCommand = null;
                    blockAnswer = null;
                    break;
                case 0x21:
                    // the host's S(IFS response): the answer goes on
                    ifsc = inf.length == 1 ? inf[0] & 0xFF : ifsc;
                    sendAnswerBlock(sequence);
                    return;
                default:
                    sendBlock(sequence, 0x82 | hostSequence << 4, new byte[0]);
                    return;
            }
            sendBlock(sequence, 0xE0 | (pcb & 0x1F), inf);
        }
    }

    /** The next I-block of the card's answer, chained in pieces of IFSD bytes. */
    private void sendAnswerBlock(byte sequence) {
        int n = Math.min(ifsd, blockAnswer.length - blockAnswerSent);
        boolean more = blockAnswerSent + n < blockAnswer.length;
        byte[] inf = Arrays.copyOfRange(blockAnswer, blockAnswerSent, blockAnswerSent + n);
        blockAnswerSent += n;
        if (!more) {
            blockAnswer = null;
        }
        int pcb = cardSequence << 6 | (more ? 0x20 : 0);
        cardSequence ^= 1;
        sendBlock(sequence, pcb, inf);
    }

    private void sendBlock(byte sequence, int pcb, byte[] inf) {
        byte[] block = new byte[inf.length + 4];
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        block[block.length - 1] = lrc(block, block.length - 1);
        if ((pcb & 0x80) == 0) {
            lastBlock = block;
        }
        answer(0x80, sequence, 0, 0, 0, block);
    }

    private void resetExchange() {
        command = null;
        answer = null;
        cardSequence = 0;
        hostSequence = 0;
        ifsd = 32;
        ifsc = 254;
        blockCommand = null;
        blockAnswer = null;
        lastBlock = null;
    }

    /** An RDR_to_PC message: bStatus = command status | ICC status (0 active, 1 inactive, 2 absent). */
    private void answer(int type, byte sequence, int commandStatus, int error, int specific, byte[] data) {
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[6] = sequence;
        message[7] = (byte) (commandStatus | (card == null ? 2 : powered ? 0 : 1));
        message[8] = (byte) error;
        message[9] = (byte) specific;
        System.arraycopy(data, 0, message, 10, data.length);
        answers.add(message);
    }

    private static byte lrc(byte[] b, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static long readInt(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8 | (b[offset + 2] & 0xFFL) << 16 | (b[offset + 3] & 0xFFL) << 24;
    }

    private static String hex(byte[] b, int max) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Math.min(b.length, max); i++) {
            s.append(String.format("%02X ", b[i]));
        }
        return s.append(b.length > max ? "... (" + b.length + " bytes)" : "").toString().trim();
    }
}
