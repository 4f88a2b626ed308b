package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The ATR parser as AcsBluetoothCard uses it: reset, set the ATR and parse it
 * through mAtrParser, with the terminal's own mConfig (4.8 MHz clock, T=0 and T=1), then read what
 * its power on, selectProtocol and setParameters read.
 */
@RunWith(RobolectricTestRunner.class)
public class AtrParserTest {

    private AcsBluetoothCard terminal;

    @Before
    public void makeTerminal() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        terminal = new AcsBluetoothCard(new BluetoothTerminalManager(app),
                bluetooth.getAdapter().getRemoteDevice("00:11:22:33:44:55"));
    }

    private AtrParser parse(int... bytes) throws InvalidAtrException {
        byte[] atr = new byte[bytes.length];
        for (int i = 0; i < atr.length; i++) {
            atr[i] = (byte) bytes[i];
        }
        return parse(atr);
    }

    private AtrParser parse(byte[] atr) throws InvalidAtrException {
        AtrParser parser = terminal.mAtrParser;
        parser.reset();
        parser.setAtr(atr);
        synchronized (terminal.mConfig) {
            parser.parseAtr();
        }
        return parser;
    }

    /** An ATR with its TCK: the XOR of every byte after TS. */
    private static byte[] withTck(int... bytes) {
        byte[] atr = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            atr[i] = (byte) bytes[i];
            if (i > 0) {
                atr[bytes.length] ^= atr[i];
            }
        }
        return atr;
    }

    // TS 3B, T0: TC1 and TD1, 5 historical bytes; TC1 = 2; TD1: T=1 and TD2; TD2: TA3, TB3, TC3, T=1;
    // IFSC 128, BWI 5 / CWI 4, CRC
    private static final byte[] T1_ATR = withTck(0x3B, 0xC5, 0x02, 0x81, 0x71, 0x80, 0x54, 0x01,
            0x80, 0x73, 0x16, 0x21, 0x40);

    @Test
    public void aT0AtrOffersT0WithItsGuardTimeAndIsNegotiable() throws Exception {
        // TS 3F, T0: TA1 and TC1, 2 historical bytes; TA1 Fl 9 / Dl 6, TC1 = 5; no TD1, so T=0 and no TCK
        AtrParser parser = parse(0x3F, 0x52, 0x96, 0x05, 0x12, 0x34);

        assertEquals(0x10001, parser.getProtocolFlags());
        // TS 3F sets the convention bit (0x02) that setParameters sends
        assertTrue(parser.isDirectConvention());
        assertEquals(5, parser.getExtraGuardTime());
        assertEquals(10, parser.getTiming().getWaitingInteger()); // WI: TC2 absent
        // the terminal asks for no PTS, so the default Fl = Dl = 1 is kept
        assertEquals(1, parser.getPtsParams().getClockRateIndex());
        assertEquals(1, parser.getPtsParams().getBitRateIndex());
        // TA1 other than 11 without TA2: negotiable, no protocol chosen yet
        assertEquals(5, terminal.mConfig.getCardState());
        assertEquals(0, parser.getSelectedProtocol());
    }

    @Test
    public void aT1AtrGivesItsT1ParametersAndSelectsT1() throws Exception {
        AtrParser parser = parse(T1_ATR);

        assertEquals(0x10002, parser.getProtocolFlags());
        assertFalse(parser.isDirectConvention());
        assertEquals(2, parser.getExtraGuardTime());
        T1Params t1 = parser.getT1Params();
        assertEquals(128, t1.getIfsc());
        assertEquals(5, t1.getBwi());
        assertEquals(4, t1.getCwi());
        assertEquals(1, t1.getChecksumType());
        // Fl = Dl = 1 and one protocol: specific mode with T=1
        assertEquals(6, terminal.mConfig.getCardState());
        assertEquals(2, parser.getSelectedProtocol());
    }

    @Test
    public void aBadChecksumAndAShortOrTruncatedAtrAreRefused() throws Exception {
        byte[] badTck = T1_ATR.clone();
        badTck[badTck.length - 1] ^= 0x01;
        assertEquals("ATR checksum is invalid", assertThrows(InvalidAtrException.class, () -> parse(badTck)).getMessage());
        // nothing of a refused ATR is left for selectProtocol
        assertEquals(0, terminal.mAtrParser.getProtocolFlags());

        assertEquals("ATR is too short (Min. length is 2)", assertThrows(InvalidAtrException.class, () -> parse(0x3B)).getMessage());
        // a truncated T=1 ATR loses its TCK; a truncated T=0 ATR (no TCK) ends inside TC1 or the
        // historical bytes
        byte[] truncated = Arrays.copyOf(T1_ATR, 6);
        assertEquals("ATR checksum is invalid", assertThrows(InvalidAtrException.class, () -> parse(truncated)).getMessage());
        assertEquals("ATR length is inconsistent", assertThrows(InvalidAtrException.class, () -> parse(0x3B, 0x52, 0x96)).getMessage());
        assertEquals("ATR length is inconsistent", assertThrows(InvalidAtrException.class, () -> parse(0x3B, 0x52, 0x96, 0x05, 0x12)).getMessage());
        assertThrows(InvalidAtrException.class, () -> parse(0x3C, 0x00)); // TS neither 3B nor 3F

        parse(T1_ATR);
        assertEquals(0x10002, terminal.mAtrParser.getProtocolFlags());
    }
}
