/*
 * Plugs a CCID reader model carrying a card into a bare activity, using the vendor id, product id
 * and exchange level parsed from example.usb. It registers the library's listener and waits on the
 * main looper for the permission request, grants it, and waits for the reader list. With the first
 * reader and the first certificate it signs the SHA-256 of the text using the user's PIN and
 * verifies the signature with that certificate's public key. The card PIN and the typed PIN are
 * separate settings, so a mismatch exercises the wrong-PIN path.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.context.AndroidSigningContext;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.android.struc.AldaRexCallback;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.handlers.TCKKHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.card.EsignatureCard;
import standin.usb.CcidReaderModel;
import standin.usb.ShadowCcidUsbManager;

/**
 * USB reader: plugs the stand-in CCID reader (vendor/product id and exchange level from
 * example.usb) holding the stand-in card into the device, lists the readers through
 * AndroidSigningContext as a library caller does, answers the permission request as the user
 * would, reads the card's certificates and signs SHA-256 of example.text with example.pin.
 */
class UsbReaderExample {

    static void run() throws Exception {
        // Expects "vendor:product" with an optional ":level". With fewer than two parts, reading
        // usb[1] throws.
        String[] usb = LibraryExample.setting("example.usb").split(":");
        int vendorId = number(usb[0]);
        int productId = number(usb[1]);
        // An absent level means short APDUs. The name is matched without regard to case.
        String levelName = usb.length > 2 ? usb[2].trim().toLowerCase() : "short";
        // An unknown level name maps to -1, which the check below turns into an error.
        int level = levelName.equals("tpdu") ? CcidReaderModel.LEVEL_TPDU
                : levelName.equals("extended") ? CcidReaderModel.LEVEL_EXTENDED_APDU
                : levelName.equals("short") ? CcidReaderModel.LEVEL_SHORT_APDU : -1;
        if (level < 0) {
            throw new IllegalArgumentException("example.usb level is tpdu, short or extended: " + levelName);
        }
        String pin = LibraryExample.setting("example.pin", "1234");
        String cardPin = LibraryExample.setting("example.cardPin", "1234");
        String holder = LibraryExample.setting("example.holder", "Ali Veli");
        String tc = LibraryExample.setting("example.tc", "12345678901");
        // parseBoolean is true only for "true" in any case. Anything else, such as "yes", means an
        // ordinary e-signature card.
        boolean tckk = Boolean.parseBoolean(LibraryExample.setting("example.tckk", "false"));
        String text = LibraryExample.setting("example.text", "Merhaba");
        // %04X pads ids to four hex digits: vendor 1839 prints as 0x072F.
        System.out.printf("== USB reader: vendor 0x%04X product 0x%04X, %s exchange level%n", vendorId, productId, levelName);
        System.out.println("Card: " + holder + ", TC " + tc + ", " + (tckk ? "TCKK" : "e-signature") + " card, PIN " + cardPin);

        // A plain, fully set-up activity serves as the context the library and the reader model
        // attach to.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CcidReaderModel model = new CcidReaderModel(vendorId, productId, level, new EsignatureCard(holder, tc, cardPin, tckk));
        UsbDevice device = model.attach(activity);
        System.out.println("Plugged in: " + device.getDeviceName());

        List<List<SmartCardReader>> calls = new ArrayList<>();
        AndroidSigningContext.getInstance().registerListeners(activity, new AldaRexCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void callback(Object... params) {
                // Copies each reader list the callback receives, so later changes the library
                // makes to its own list leave what was recorded unchanged.
                calls.add(new ArrayList<>((List<SmartCardReader>) params[0]));
            }
        });
        // The first wait ends when the library either asks for USB permission or already lists
        // readers. Returns after 20 s if neither happens.
        if (!runUntil(() -> !ShadowCcidUsbManager.getPermissionRequests().isEmpty() || !calls.isEmpty())) {
            System.out.println("No permission asked and no readers listed");
            return;
        }
        for (String asked : ShadowCcidUsbManager.getPermissionRequests()) {
            System.out.println("Permission asked for " + asked + ": the user allows it");
        }
        // Grants permission for the plugged device whatever was asked, as a user tapping allow
        // would.
        ShadowCcidUsbManager.answerPermissionRequest(activity, device, true);
        // The reader list arrives only after the permission answer is processed, so this is a
        // second wait.
        if (!runUntil(() -> !calls.isEmpty())) {
            System.out.println("The callback never came");
            return;
        }
        // Only the first callback's list is used, even if more arrive.
        List<SmartCardReader> readers = calls.get(0);
        System.out.println("Readers: " + readers.size());
        for (SmartCardReader reader : readers) {
            System.out.println("  slot " + reader.getSlotID() + ": \"" + reader.getReaderName() + "\" at " + reader.getDeviceName()
                    + " - " + reader.getStatusText() + " (" + reader.getClass().getSimpleName() + ")");
        }
        if (readers.isEmpty()) {
            return;
        }

        try {
            SmartCardReader reader = readers.get(0);
            AndroidSigningDevice signingDevice = new AndroidSigningDevice(reader);
            List<ArkX509Certificate> certificates = signingDevice.listCertificates();
            // A null or empty list stops the run here, printing the reader's status text instead.
            if (certificates == null || certificates.isEmpty()) {
                System.out.println("No certificates read; reader status: " + reader.getStatusText());
                return;
            }
            System.out.println("Certificates: " + certificates.size());
            for (ArkX509Certificate certificate : certificates) {
                System.out.println("  " + certificate.getSubjectDN().getCommonName() + ", TC " + certificate.getSubjectDN().getSerialNumber()
                        + ", issuer " + certificate.getIssuerDN().getCommonName() + ", " + (certificate.isQualified() ? "qualified" : "not qualified"));
            }
            reader.powerOn();
            System.out.println("TCKK card: " + (TCKKHandler.newInstance().isCardTypeTCKK(reader) ? "yes" : "no"));

            ArkX509Certificate certificate = certificates.get(0);
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            System.out.println("Signing SHA-256 of \"" + text + "\" (" + hex(digest) + ") with PIN " + pin);
            // The PIN has to be set on the device before signing, which uses it to log in to the
            // card.
            signingDevice.setUserPIN(pin);
            // Signs the precomputed digest with the first certificate. The verifier below hashes
            // the raw data itself, so both sides cover the same SHA-256 value.
            byte[] signature = signingDevice.signPKCS1InSession(certificate, digest);
            System.out.println("Signature (" + signature.length + " bytes): " + hex(signature));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.asX509Certificate().getPublicKey());
            verifier.update(data);
            System.out.println("Verifies with the certificate's public key: " + verifier.verify(signature));
        } catch (AldaRexException e) {
            System.out.println("Library exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Removes the listener on every path that reaches the try, including library errors.
            AndroidSigningContext.getInstance().unregisterListeners();
        }
    }

    /**
     * Accepts decimal or hex with a 0x or 0X prefix, after trimming: "0x72F" and "1839" both give
     * 1839. Anything else throws NumberFormatException.
     */
    private static int number(String value) {
        value = value.trim();
        return value.toLowerCase().startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    /** Runs the main looper while the attach task works on its own thread; false after 20 s. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is fixed at 20 s from the first call.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so a result that is already there returns
        // true at once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round drains the main looper so posts from the background thread run, then
            // sleeps 10 ms to let that thread move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument %02X gives its unsigned value, so {0x0A, -1} becomes "0AFF".
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
