package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import aldarex.com.enabizeimza.R;
import aldarex.com.enabizeimza.activities.DeviceSelectorActivity;
import aldarex.com.enabizeimza.activities.MainActivity;
import standin.ble.Acr3901uReader;
import standin.card.EsignatureCard;
import standin.service.SigningService;

/**
 * Plays the host and the user of the app under Robolectric: turns Bluetooth on, puts the
 * stand-in card into the stand-in ACR3901U-S1 reader, starts the stand-in signing service, opens
 * MainActivity with the service's enabizeimza:// link, and then taps, types and lets time pass
 * step by step, printing what the screens show (every status line and holder name the app sets,
 * the listed readers, toasts).
 * Used by the start command (AppStart) and the tests.
 */
public class SigningSession {

    /** What the session is made of. */
    public static class Settings {
        /** The documents folder (one file a document). */
        public File documents;
        public String holder = "Ali Veli";
        public String tc = "12345678901";
        public String cardPin = "1234";
        public boolean tckk = false;
        public String readerName = "ACR3901U-S1 0001";
        /** Whether the app is opened with a link at all (else as from the launcher). */
        public boolean link = true;
        /** The transactionUUID put into the link; null means the service's own. */
        public String linkTransactionUUID;
        /** The app's enabizeimza.trustedHosts setting: the stand-in service's host unless given. */
        public String trustedHosts = System.getProperty(TRUSTED_HOSTS, "127.0.0.1");
    }

    private static final String TRUSTED_HOSTS = "enabizeimza.trustedHosts";
    private static final String READER_ADDRESS = "C0:FF:EE:39:01:01";
    private static final String DEVICE_LOG_TAG = "AldaRex - AndroidSigningDevice";
    private static final String STATUS_WORD_LOG = "The response error code is ";
    private static final String DONE_STATUS = "Bütün belgeler başarı ile imzalanmıştır. Otomatik olarak yönlendirileceksiniz.";
    private static final long TIMEOUT_MS = 60000;

    private final Settings settings;
    private final PrintStream out;
    private SigningService service;
    private Acr3901uReader reader;
    private ActivityController<MainActivity> main;
    private DeviceSelectorActivity selector;
    private Intent selectorRequest;

    private int shownToasts;
    private int deviceLogMark;

    /**
     * @param out where the steps are printed, or null to stay quiet (the service too)
     */
    public SigningSession(Settings settings, PrintStream out) {
        this.settings = settings;
        this.out = out;
    }

    /**
     * A new temporary folder with the given number of small text documents.
     */
    public static File sampleDocuments(int count) throws IOException {
        File folder = Files.createTempDirectory("documents").toFile();
        folder.deleteOnExit();
        for (int i = 1; i <= count; i++) {
            File file = new File(folder, "belge-" + i + ".txt");
            Files.write(file.toPath(), ("Belge " + i + ": " + UUID.randomUUID() + "\n").getBytes(StandardCharsets.UTF_8));
            file.deleteOnExit();
        }
        return folder;
    }

    /**
     * Starts the service, turns Bluetooth on with the reader in range and opens MainActivity as
     * the link (or the launcher) opens it.
     */
    public void start() throws IOException {
        final boolean printing = out != null;
        service = new SigningService(settings.documents, UUID.randomUUID().toString()) {
            @Override
            protected void log(String text) {
                if (printing) {
                    super.log(text);
                }
            }
        };
        service.start();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        print("Bluetooth is on");

        EsignatureCard card = new EsignatureCard(settings.holder, settings.tc, settings.cardPin, settings.tckk);
        reader = new Acr3901uReader(settings.readerName, card);
        reader.attach(app, READER_ADDRESS);
        print("Reader \"" + settings.readerName + "\" in range, holding the " + (settings.tckk ? "TCKK" : "e-signature")
                + " card of " + settings.holder + " (TC " + settings.tc + ", PIN " + settings.cardPin + ")");

        System.setProperty(TRUSTED_HOSTS, settings.trustedHosts);
        print("The app trusts the service hosts " + settings.trustedHosts);
        Intent intent;
        if (settings.link) {
            String id = settings.linkTransactionUUID != null ? settings.linkTransactionUUID : service.getTransactionUUID();
            String link = "enabizeimza://sign?transactionUUID=" + id
                    + "&initializeUrl=" + base64(service.getInitializeUrl())
                    + "&finalizeUrl=" + base64(service.getFinalizeUrl())
                    + "&callbackUrl=" + base64(service.getCallbackUrl());
            print("The user follows the link " + link);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            print("The user opens the app from the launcher (no link)");
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        print("MainActivity opened" + (main.get().isFinishing() ? " and closed itself" : ""));
        watch(R.id.txtStatus, "status");
        watch(R.id.txtCardReaderOwner, "holder");
        report();
    }

    /**
     * Taps "Bağlan", lets the reader advertise during the 10 s scan of DeviceSelectorActivity
     * and returns the names it lists.
     */
    public List<String> scan() {
        print("The user taps \"Bağlan\"");
        main.get().findViewById(R.id.btnConnect).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("\"Bağlan\" opened no screen");
        }
        selectorRequest = started.intent;
        selector = Robolectric.buildActivity(DeviceSelectorActivity.class, started.intent).setup().get();
        print("DeviceSelectorActivity opened: " + text(selector, R.id.txtDeviceScannerInfo));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("The reader advertises");
        reader.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        List<String> names = listedReaders();
        print("10 s later the scan is over; readers listed: " + names);
        return names;
    }

    /**
     * The names DeviceSelectorActivity lists.
     */
    public List<String> listedReaders() {
        ListView list = selector.findViewById(R.id.tblDevices);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /**
     * Taps the listed reader and hands DeviceSelectorActivity's result to MainActivity; returns
     * the name the result carries.
     */
    public String selectReader(String name) {
        String selected = tapReader(name);
        returnToApp();
        return selected;
    }

    /**
     * Taps the listed reader; returns the name DeviceSelectorActivity's result carries.
     */
    public String tapReader(String name) {
        int position = listedReaders().indexOf(name);
        if (position < 0) {
            throw new IllegalStateException("\"" + name + "\" is not listed");
        }
        print("The user taps \"" + name + "\"");
        ListView list = selector.findViewById(R.id.tblDevices);
        shadowOf(list).performItemClick(position);
        idle();
        if (!selector.isFinishing() || shadowOf(selector).getResultCode() != Activity.RESULT_OK) {
            throw new IllegalStateException("DeviceSelectorActivity gave no result");
        }
        String selected = shadowOf(selector).getResultIntent().getStringExtra("DEVICE_NAME");
        print("DeviceSelectorActivity closed with DEVICE_NAME=" + selected);
        return selected;
    }

    /**
     * Hands DeviceSelectorActivity's result to MainActivity, which starts reading the card.
     */
    public void returnToApp() {
        shadowOf(main.get()).receiveResult(selectorRequest, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        report();
    }

    /**
     * Waits until the card's certificates are read; returns the holder's name shown (empty when
     * reading failed: the status line then says why).
     */
    public String waitForHolder() {
        runUntil(() -> !status().equals("Sertifika Bilgileri Okunuyor") && !status().equals("Cihaz bilgileri doğrulanıyor"));
        return holder();
    }

    /**
     * Waits until the documents are fetched (or the service's error is shown); returns the status
     * line.
     */
    public String waitForDocuments() {
        runUntil(() -> !status().equals("İmzalanacak belgeler sunucudan okunuyor"));
        return status();
    }

    /**
     * Taps "İmzala", types the PIN into the dialog and confirms it; returns when every document
     * is signed and sent, or when a toast reports an error (the toast's text is returned, else
     * null).
     */
    public String sign(String pin) {
        View button = main.get().findViewById(R.id.btnSign);
        if (!button.isEnabled() || button.getVisibility() != View.VISIBLE) {
            print("\"İmzala\" can't be tapped: it is " + (button.isEnabled() ? "hidden" : "disabled"));
            return "\"İmzala\" can't be tapped";
        }
        print("The user taps \"İmzala\"");
        button.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            throw new IllegalStateException("No PIN dialog");
        }
        EditText input = findEditText(dialog.getWindow().getDecorView());
        if (input == null) {
            throw new IllegalStateException("The PIN dialog has no text field");
        }
        print("The PIN dialog asks for the PIN; the user types \"" + pin + "\" and taps \"İmzala\"");
        input.setText(pin);
        deviceLogMark = ShadowLog.getLogsForTag(DEVICE_LOG_TAG).size();
        int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> ShadowToast.shownToastCount() > toasts || status().equals(DONE_STATUS));
        if (ShadowToast.shownToastCount() > toasts) {
            for (String word : getCardStatusWords()) {
                print("  the card answered " + word + describe(word));
            }
            return ShadowToast.getTextOfLatestToast();
        }
        return null;
    }

    /**
     * Lets the app's 1 s pass and returns the ACTION_VIEW intent it opens.
     */
    public Intent waitForCallback() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent;
        while ((intent = shadowOf(main.get()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                print("1 s later the app opens the callback: Intent { act=" + intent.getAction() + " dat=" + intent.getData() + " }");
                return intent;
            }
        }
        throw new IllegalStateException("No callback opened");
    }

    /**
     * Opens the callback address as the browser the intent goes to would; returns the page.
     */
    public String openInBrowser(Intent intent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            print("The browser shows: " + page);
            return page;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status words AndroidSigningDevice logged as errors since the PIN was typed (such as
     * "63 C2").
     */
    public List<String> getCardStatusWords() {
        List<String> words = new ArrayList<>();
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(DEVICE_LOG_TAG);
        for (int i = deviceLogMark; i < items.size(); i++) {
            if (items.get(i).msg.startsWith(STATUS_WORD_LOG)) {
                words.add(items.get(i).msg.substring(STATUS_WORD_LOG.length()));
            }
        }
        return words;
    }

    public String status() {
        return text(main.get(), R.id.txtStatus);
    }

    public String holder() {
        return text(main.get(), R.id.txtCardReaderOwner);
    }

    public SigningService getService() {
        return service;
    }

    public void close() {
        if (service != null) {
            service.stop();
        }
    }

    private static String describe(String word) {
        String sw = word.replace(" ", "").toUpperCase();
        if (sw.startsWith("63C")) {
            return " (wrong PIN, " + Integer.parseInt(sw.substring(3), 16) + " tries left)";
        }
        if (sw.equals("6983")) {
            return " (PIN blocked)";
        }
        return "";
    }

    /**
     * Runs the main looper until the condition holds, printing what changes on the screen; the
     * tasks run on their own threads meanwhile.
     */
    private void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            report();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The screen stayed at \"" + status() + "\" for " + TIMEOUT_MS / 1000 + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the text of a view of MainActivity now and whenever it is set to a new one.
     */
    private void watch(int id, final String label) {
        TextView view = main.get().findViewById(id);
        showText(label, view.getText());
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showText(label, s);
            }
        });
    }

    private void showText(String label, CharSequence text) {
        if (text.length() > 0) {
            print("  " + label + ": " + text.toString().replace("\n", " / "));
        }
    }

    /**
     * Prints the toasts shown since the last look.
     */
    private void report() {
        int toasts = ShadowToast.shownToastCount();
        if (toasts > shownToasts) {
            shownToasts = toasts;
            print("  toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " / "));
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
