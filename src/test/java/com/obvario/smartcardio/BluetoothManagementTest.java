/*
 * Checks BluetoothTerminalManager against a reader model that the test attaches at a fixed
 * Bluetooth address with an e-signature card inside. Setup grants the scan and connect
 * permissions, enables the adapter and takes the manager from the BluetoothSmartCard singleton.
 * scan then starts a scan for the reader type, lets the reader advertise once, stops, and expects
 * exactly one terminal. The tests connect that terminal to read battery status and level, change
 * the master key on the manager's side, the reader's side or both, and list terminals through the
 * TerminalFactory before and after the scan and the connection.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import standin.ble.Acr3901uReader;
import standin.card.EsignatureCard;

/**
 * The reader-management calls of BluetoothTerminalManager and the TerminalFactory, against the
 * stand-in reader found by a scan as a library caller finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagementTest {

    private static final long TIMEOUT = 5000;

    private Application app;
    private Acr3901uReader reader;
    private BluetoothTerminalManager manager;

    @Before
    public void switchBluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both Bluetooth runtime permissions and fine location are granted before any scan starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(true);
        reader = new Acr3901uReader("ACR3901U-S1 000001", new EsignatureCard("Ali Veli", "12345678901", "1234", false));
        reader.attach(app, "00:11:22:33:44:55");
        manager = BluetoothSmartCard.getInstance(app).getManager();
    }

    private CardTerminal scan() {
        List<CardTerminal> found = new ArrayList<>();
        manager.startScan(BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1, found::add);
        // The found terminal is added by the scan callback while the reader advertises, so
        // stopScan comes only after that.
        reader.advertise();
        manager.stopScan();
        // Exactly one terminal: a second report of the same reader would fail here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void batteryStatusAndLevelComeFromTheReader() throws Exception {
        CardTerminal terminal = scan();
        terminal.connect("*");
        // read from the status characteristic (the reader starts full), then kept by notifications
        assertEquals(BluetoothTerminalManager.BATTERY_STATUS_FULL, manager.getBatteryStatus(terminal, TIMEOUT));
        // Cycles through all four status constants, FULL included again, reading each back after
        // the reader changes it.
        for (int status : new int[] {BluetoothTerminalManager.BATTERY_STATUS_NONE,
                BluetoothTerminalManager.BATTERY_STATUS_LOW, BluetoothTerminalManager.BATTERY_STATUS_FULL,
                BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED}) {
            reader.setBatteryStatus(status);
            assertEquals(status, manager.getBatteryStatus(terminal, TIMEOUT));
        }
        // The level was not set before this connection opened, so reading it throws.
        assertThrows(CardException.class, () -> manager.getBatteryLevel(terminal, TIMEOUT));

        // a reader that offers the battery service gives its level on the next connection
        manager.disconnect(terminal);
        reader.setBatteryLevel(57);
        terminal.connect("*");
        assertEquals(57, manager.getBatteryLevel(terminal, TIMEOUT));
        manager.disconnect(terminal);
        // After disconnect even the status can no longer be read.
        assertThrows(CardException.class, () -> manager.getBatteryStatus(terminal, TIMEOUT));
    }

    @Test
    public void aChangedMasterKeyIsRefusedAndTheDefaultKeyAcceptedAgain() throws Exception {
        CardTerminal terminal = scan();
        byte[] other = new byte[16];
        Arrays.fill(other, (byte) 0x11);
        // The manager now uses sixteen 0x11 bytes while the reader keeps its own key.
        manager.setMasterKey(terminal, other);
        // The key mismatch fails the connect with a CommandException as its cause, and the
        // terminal then reports no card.
        CardException refused = assertThrows(CardException.class, () -> terminal.connect("*"));
        assertTrue(refused.getCause() instanceof CommandException);
        assertEquals(false, terminal.isCardPresent());

        // the reader with the same key lets the session in
        reader.setMasterKey(other);
        // Connects once both sides hold the same key, and the card answers with protocol T=1.
        assertEquals("T=1", terminal.connect("*").getProtocol());
        manager.disconnect(terminal);

        // Clearing the reader's key makes the changed key fail again, until the manager is set to
        // sixteen 0xFF bytes.
        reader.setMasterKey(null);
        assertThrows(CardException.class, () -> terminal.connect("*"));
        byte[] defaultKey = new byte[16];
        Arrays.fill(defaultKey, (byte) 0xFF);
        manager.setMasterKey(terminal, defaultKey);
        assertEquals("T=1", terminal.connect("*").getProtocol());
    }

    @Test
    public void theFactoryListsTheScannedTerminal() throws Exception {
        CardTerminals terminals = BluetoothSmartCard.getInstance(app).getFactory().terminals();
        // Before any scan the factory knows no terminal.
        assertEquals(Collections.emptyList(), terminals.list());

        CardTerminal terminal = scan();
        // The terminal found by scan is the one the factory lists.
        assertEquals(Collections.singletonList(terminal), terminals.list());
        // Listed but not yet connected, so no card counts as present.
        assertEquals(Collections.emptyList(), terminals.list(CardTerminals.State.CARD_PRESENT));
        // Looked up by name through the factory; connecting it makes the card count as present.
        terminals.getTerminal(terminal.getName()).connect("*");
        assertEquals(Collections.singletonList(terminal), terminals.list(CardTerminals.State.CARD_PRESENT));
    }
}
