/*
 * Runs the Bluetooth card-reader library against an in-process Acr3901uReader under Robolectric,
 * the way a library caller would. run prepares the emulated device, sets the reader up with a card
 * and the configured battery values, and scans until the reader is found. It then connects and
 * prints what the manager reports: terminal type, timeouts, battery status and level. Next it
 * connects after setting a different master key and again after restoring the 0xFF key. The
 * helpers turn the library's int constants and bytes into text.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;
import com.obvario.smartcardio.TerminalTimeouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.robolectric.RuntimeEnvironment;

import standin.ble.Acr3901uReader;
import standin.card.EsignatureCard;

/**
 * BLE reader management: the stand-in ACR3901U-S1 reader (name example.bleReader, battery status
 * example.battery none|low|full|usb, battery level example.batteryLevel in percent, none when
 * unset) advertises; the example scans for it with BluetoothTerminalManager, lists it through the
 * TerminalFactory, connects to its card and makes the manager's calls as a library caller does.
 */
class BleReaderExample {

    /**
     * The Bluetooth address that the reader object is attached under.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Milliseconds that each battery query may wait.
     */
    private static final long TIMEOUT = 10000;

    static void run() throws Exception {
        String name = LibraryExample.setting("example.bleReader", "ACR3901U-S1 000001");
        // Trimmed and lower-cased so that batteryStatus matches " Full" as well as "full".
        String battery = LibraryExample.setting("example.battery", "full").trim().toLowerCase();
        // Null when the setting is unset; then setBatteryLevel is skipped.
        String level = LibraryExample.setting("example.batteryLevel");
        System.out.println("== BLE reader: " + name + ", battery " + battery
                + ", battery level " + (level == null ? "not offered" : level + "%"));

        Application app = RuntimeEnvironment.getApplication();
        // Sets up the emulated device before the library is used: BLE is declared, the scan,
        // connect and location permissions are granted, and the adapter is switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(true);

        Acr3901uReader reader = new Acr3901uReader(name, new EsignatureCard("Ali Veli", "12345678901", "1234", false));
        reader.attach(app, ADDRESS);
        reader.setBatteryStatus(batteryStatus(battery));
        // A non-numeric level makes parseInt throw NumberFormatException, which ends the run.
        if (level != null) {
            reader.setBatteryLevel(Integer.parseInt(level.trim()));
        }

        BluetoothSmartCard smartCard = BluetoothSmartCard.getInstance(app);
        BluetoothTerminalManager manager = smartCard.getManager();
        List<CardTerminal> found = new ArrayList<>();
        // The callback fills found. The reader advertises while the scan is running, and the scan
        // is stopped before the list is checked.
        manager.startScan(BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1, found::add);
        reader.advertise();
        manager.stopScan();
        if (found.isEmpty()) {
            System.out.println("Scan found no reader");
            return;
        }
        // Only the first terminal found is used.
        CardTerminal terminal = found.get(0);
        System.out.println("Scan found: " + terminal.getName());

        TerminalFactory factory = smartCard.getFactory();
        System.out.println("TerminalFactory " + factory.getType() + " lists: " + names(factory.terminals().list()));

        // "*" accepts whatever protocol the card and terminal settle on.
        Card card = terminal.connect("*");
        System.out.println("Connected, protocol " + card.getProtocol() + ", ATR " + hex(card.getATR().getBytes()));
        System.out.println("Terminal type: " + terminalType(manager.getTerminalType(terminal)));
        TerminalTimeouts timeouts = manager.getTimeouts(terminal);
        System.out.println("Timeouts (ms): connection " + timeouts.getConnectionTimeout()
                + ", power " + timeouts.getPowerTimeout() + ", protocol " + timeouts.getProtocolTimeout()
                + ", APDU " + timeouts.getApduTimeout() + ", control " + timeouts.getControlTimeout());
        System.out.println("Battery status: " + batteryWord(manager.getBatteryStatus(terminal, TIMEOUT)));
        try {
            // The level query can throw CardException. Its message is printed instead of ending
            // the run.
            System.out.println("Battery level: " + manager.getBatteryLevel(terminal, TIMEOUT) + "%");
        } catch (CardException e) {
            System.out.println("Battery level: " + e.getMessage());
        }

        manager.disconnect(terminal);
        byte[] wrongKey = new byte[16];
        Arrays.fill(wrongKey, (byte) 0x11);
        // A 16-byte key of 0x11 bytes, not the reader's key. The catch below prints the refusal
        // together with its cause.
        manager.setMasterKey(terminal, wrongKey);
        System.out.println("Master key set to " + hex(wrongKey) + " (the reader keeps its default key)");
        try {
            terminal.connect("*");
            System.out.println("Connected with the wrong key");
        } catch (CardException e) {
            System.out.println("Connect refused: " + e + (e.getCause() == null ? "" : " <- " + e.getCause()));
        }

        // The uncaught connect that follows this 0xFF key ends the run if it throws.
        byte[] defaultKey = new byte[16];
        Arrays.fill(defaultKey, (byte) 0xFF);
        manager.setMasterKey(terminal, defaultKey);
        card = terminal.connect("*");
        System.out.println("Master key set back to the default: connected, ATR " + hex(card.getATR().getBytes()));

        manager.disconnect(terminal);
        System.out.println("Disconnected, card present: " + terminal.isCardPresent());
    }

    /**
     * Maps the normalised setting to the library constant. Any other word throws and names the
     * four allowed values.
     */
    private static int batteryStatus(String battery) {
        switch (battery) {
        case "none":
            return BluetoothTerminalManager.BATTERY_STATUS_NONE;
        case "low":
            return BluetoothTerminalManager.BATTERY_STATUS_LOW;
        case "full":
            return BluetoothTerminalManager.BATTERY_STATUS_FULL;
        case "usb":
            return BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED;
        default:
            throw new IllegalArgumentException("example.battery is none, low, full or usb: " + battery);
        }
    }

    /**
     * Reverse mapping for output. Unlisted values print their number, for example "unknown (7)".
     */
    private static String batteryWord(int status) {
        switch (status) {
        case BluetoothTerminalManager.BATTERY_STATUS_NOT_SUPPORTED:
            return "not supported";
        case BluetoothTerminalManager.BATTERY_STATUS_NONE:
            return "no battery";
        case BluetoothTerminalManager.BATTERY_STATUS_LOW:
            return "low";
        case BluetoothTerminalManager.BATTERY_STATUS_FULL:
            return "full";
        case BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED:
            return "USB powered";
        default:
            return "unknown (" + status + ")";
        }
    }

    /**
     * The same scheme applied to the value from getTerminalType.
     */
    private static String terminalType(int type) {
        switch (type) {
        case BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1:
            return "ACR3901U-S1";
        case BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1:
            return "ACR1255U-J1";
        case BluetoothTerminalManager.TERMINAL_TYPE_AMR220_C:
            return "AMR";
        case BluetoothTerminalManager.TERMINAL_TYPE_ACR1255U_J1_V2:
            return "ACR1255U-J1 (2nd version)";
        default:
            return "unknown (" + type + ")";
        }
    }

    private static List<String> names(List<CardTerminal> terminals) {
        List<String> names = new ArrayList<>();
        for (CardTerminal terminal : terminals) {
            names.add(terminal.getName());
        }
        return names;
    }

    /**
     * Two upper-case digits per byte with no separator. Masking turns byte -1 into "FF" instead of
     * a sign-extended value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
