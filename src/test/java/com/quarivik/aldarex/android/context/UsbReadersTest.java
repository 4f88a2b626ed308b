/*
 * Attaches modelled CCID USB readers to an activity and follows them through
 * AndroidSigningContext. registerListeners asks for permission per device, answer grants or denies
 * the pending request, and each callback call is copied into calls so a test can wait for its nth
 * list with callback(n). runUntil alternates between draining the main looper and sleeping, and
 * fails after 20 seconds. The tests check which reader class each vendor, product and transfer
 * level yields, certificate reading and PIN-checked signing, skipped and denied devices, detach
 * and refresh bookkeeping, readers that cannot open their device, and T=1 resending and IFSC
 * handling.
 */
package com.quarivik.aldarex.android.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.quarivik.aldarex.android.cardReader.AcsCardReader;
import com.quarivik.aldarex.android.cardReader.CcidCardReader;
import com.quarivik.aldarex.android.cardReader.GenericCcidCardReader;
import com.quarivik.aldarex.android.cardReader.LibraryCardReader;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.cardReader.VascoCardReader;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.android.struc.AldaRexCallback;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException;
import com.quarivik.aldarex.handlers.TCKKHandler;
import com.quarivik.aldarex.utils.OctetString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import standin.card.EsignatureCard;
import standin.usb.CcidReaderModel;
import standin.usb.ShadowCcidUsbManager;

/**
 * USB readers as a library caller meets them: registerListeners asks permission for each attached
 * device, AttachDeviceAsyncTask picks the reader by vendor and product id and the callback gets
 * the list; the listed reader then reads and signs through AndroidSigningDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbReadersTest {

    /**
     * Vendor id for the token rows: with product 0x0608 it gives LibraryCardReader at each level,
     * with product 1564 GenericCcidCardReader.
     */
    private static final int TOKEN = 0x096E;
    private static final int TPDU = CcidReaderModel.LEVEL_TPDU;
    private static final int SHORT = CcidReaderModel.LEVEL_SHORT_APDU;
    private static final int EXTENDED = CcidReaderModel.LEVEL_EXTENDED_APDU;

    /**
     * Card shared by most tests, with PIN 1234 and false as its last argument;
     * tellsATckkCardFromAPlainOne builds one with true instead.
     */
    private final EsignatureCard card = new EsignatureCard("Ali Veli", "12345678901", "1234", false);
    /**
     * One entry per callback call, each a copy of the reader list at that moment, so later changes
     * to the context's list leave earlier entries as they were.
     */
    private final List<List<SmartCardReader>> calls = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void startAfresh() {
        calls.clear();
        // the signing context is one shared instance and the listener's attaching flag is static
        ReflectionHelpers.setStaticField(AndroidSigningContext.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbEventsListener.class, "attaching", false);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void registerListeners() {
        AndroidSigningContext.getInstance().registerListeners(activity, new AldaRexCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void callback(Object... params) {
                calls.add(new ArrayList<>((List<SmartCardReader>) params[0]));
            }
        });
    }

    /** The user's answer to the waiting permission request, which must be the model's. */
    private void answer(CcidReaderModel model, boolean granted) {
        // Exactly one request must be pending, and it must be for this model's device; a different
        // or second pending request fails the test.
        assertEquals(List.of(model.getDevice().getDeviceName()), ShadowCcidUsbManager.getPermissionRequests());
        // The answer must be accepted for this device, or the test fails.
        assertTrue(ShadowCcidUsbManager.answerPermissionRequest(activity, model.getDevice(), granted));
    }

    /** Lets the attach task (a background thread) and the main looper run until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked before each pass, so a condition that never holds fails after about 20
            // seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives the background thread time to post its result to the looper.
            Thread.sleep(10);
        }
    }

    private List<SmartCardReader> callback(int n) throws InterruptedException {
        runUntil(() -> calls.size() >= n);
        // n counts from 1, so the first callback is calls.get(0); extra calls beyond n do not fail
        // this wait.
        return calls.get(n - 1);
    }

    /** The model whose device the waiting permission request is for. */
    private static CcidReaderModel asked(CcidReaderModel... models) throws InterruptedException {
        runUntil(() -> !ShadowCcidUsbManager.getPermissionRequests().isEmpty());
        // Only the oldest pending request is matched, and the order devices are asked in is not
        // assumed, which is why tests pick the next model by elimination.
        String name = ShadowCcidUsbManager.getPermissionRequests().get(0);
        for (CcidReaderModel model : models) {
            if (model.getDevice().getDeviceName().equals(name)) {
                return model;
            }
        }
        // A request for a device outside the given models fails the test.
        throw new AssertionError("permission asked for " + name);
    }

    /** One reader attached, granted and listed: the reader the callback got. */
    private SmartCardReader attach(CcidReaderModel model) throws InterruptedException {
        model.attach(activity);
        registerListeners();
        // Permission is answered after registerListeners, which is what asks for it.
        answer(model, true);
        List<SmartCardReader> readers = callback(1);
        assertEquals(1, readers.size());
        return readers.get(0);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void everyReaderKindIsListedAndReadsTheCard() throws Exception {
        // Each row is vendor id, product id, the model's transfer level and the reader class the
        // context must choose; the same token vendor and product give LibraryCardReader at all
        // three levels.
        Object[][] kinds = {
                {0x072F, 0x90CC, EXTENDED, AcsCardReader.class},
                {TOKEN, 0x0608, TPDU, LibraryCardReader.class},
                {TOKEN, 0x0608, EXTENDED, LibraryCardReader.class},
                {TOKEN, 0x0608, SHORT, LibraryCardReader.class},
                {TOKEN, 1564, SHORT, GenericCcidCardReader.class},
                {0x1A44, 0x0001, SHORT, VascoCardReader.class},
                {0x1234, 0x5678, EXTENDED, CcidCardReader.class},
        };
        for (Object[] kind : kinds) {
            // Label for each assertion, e.g. the first row gives 072F:90CC followed by its level
            // in hex.
            String name = String.format("%04X:%04X level %X", kind[0], kind[1], kind[2]);
            // Resets the shared context and the static flag between rows, as @Before does between
            // tests.
            startAfresh();
            CcidReaderModel model = new CcidReaderModel((Integer) kind[0], (Integer) kind[1], (Integer) kind[2], card);
            SmartCardReader reader = attach(model);
            assertEquals(name, kind[3], reader.getClass());
            assertEquals(name, model.getDevice().getDeviceName(), reader.getDeviceName());
            assertEquals(name, SmartCardReader.STATUS_CONNECTED, reader.getConnectionStatus());
            // The only attached reader sits in slot 0.
            assertEquals(name, 0, reader.getSlotID());
            assertTrue(name, reader.getReaderName().endsWith("CCID USB Reader"));

            List<ArkX509Certificate> certificates = new AndroidSigningDevice(reader).listCertificates();
            assertEquals(name, 1, certificates.size());
            assertArrayEquals(name, card.getCertificate().getEncoded(), certificates.get(0).getEncoded());
            assertEquals(name, "Ali Veli", certificates.get(0).getSubjectDN().getCommonName());
            // The single certificate on this card counts as qualified.
            assertTrue(name, certificates.get(0).isQualified());

            // Unregisters and unplugs so the next row starts with no listener and no attached
            // device.
            AndroidSigningContext.getInstance().unregisterListeners();
            model.unplug(activity);
        }
    }

    @Test
    public void signsThroughATokenReader() throws Exception {
        SmartCardReader reader = attach(new CcidReaderModel(TOKEN, 0x0608, TPDU, card));
        AndroidSigningDevice device = new AndroidSigningDevice(reader);
        ArkX509Certificate certificate = device.listCertificates().get(0);

        device.setUserPIN("0000");
        // A wrong PIN makes signing fail to log in; the correct one then signs with the same
        // device.
        assertThrows(CannotLoginToSigningDeviceException.class, () -> device.signPKCS1InSession(certificate, sha256("Merhaba")));
        device.setUserPIN("1234");
        // The card signs a SHA-256 digest, and verifying with SHA256withRSA over the original text
        // checks that it covers that same digest.
        byte[] signature = device.signPKCS1InSession(certificate, sha256("Merhaba"));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.asX509Certificate().getPublicKey());
        verifier.update("Merhaba".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void tellsATckkCardFromAPlainOne() throws Exception {
        // With true as the card's last argument, two certificates are listed, the first qualified
        // and the second not.
        CcidReaderModel model = new CcidReaderModel(TOKEN, 0x0608, SHORT, new EsignatureCard("Ali Veli", "12345678901", "1234", true));
        SmartCardReader reader = attach(model);
        List<ArkX509Certificate> certificates = new AndroidSigningDevice(reader).listCertificates();
        assertEquals(2, certificates.size());
        assertTrue(certificates.get(0).isQualified());
        assertFalse(certificates.get(1).isQualified());
        // powerOn before each check so the handler reads whichever card is in the reader at that
        // time.
        reader.powerOn();
        assertTrue(TCKKHandler.newInstance().isCardTypeTCKK(reader));

        // Swapping in the plain card must change the answer to false.
        model.setCard(card);
        reader.powerOn();
        assertFalse(TCKKHandler.newInstance().isCardTypeTCKK(reader));
    }

    @Test
    public void skipsVendor1899AndMovesOn() throws Exception {
        // Vendor 1899 is asked for permission and granted like any other device, yet gives no
        // reader, so only the other one is listed.
        CcidReaderModel skipped = new CcidReaderModel(1899, 0x0001, SHORT, card);
        CcidReaderModel other = new CcidReaderModel(0x1234, 0x5678, SHORT, card);
        skipped.attach(activity);
        other.attach(activity);
        registerListeners();
        CcidReaderModel first = asked(skipped, other);
        answer(first, true);
        // Picks whichever of the two models was not asked first.
        answer(asked(first == skipped ? other : skipped), true);
        List<SmartCardReader> readers = callback(1);
        assertEquals(1, readers.size());
        assertEquals(other.getDevice().getDeviceName(), readers.get(0).getDeviceName());
    }

    @Test
    public void aDetachedReaderIsRemoved() throws Exception {
        CcidReaderModel model = new CcidReaderModel(0x072F, 0x90CC, SHORT, card);
        attach(model);
        model.unplug(activity);
        // The detach triggers a second callback with an empty list.
        assertTrue(callback(2).isEmpty());
    }

    @Test
    public void aDeniedDeviceIsPassedOver() throws Exception {
        CcidReaderModel token = new CcidReaderModel(TOKEN, 0x0608, TPDU, card);
        CcidReaderModel vasco = new CcidReaderModel(0x1A44, 0x0001, SHORT, card);
        token.attach(activity);
        vasco.attach(activity);
        registerListeners();
        CcidReaderModel denied = asked(token, vasco);
        // The denied device is passed over and the other request still follows.
        answer(denied, false);
        CcidReaderModel granted = asked(denied == token ? vasco : token);
        answer(granted, true);
        List<SmartCardReader> readers = callback(1);
        assertEquals(1, readers.size());
        assertEquals(granted.getDevice().getDeviceName(), readers.get(0).getDeviceName());
    }

    /** Slots stay apart after a detach and an attach, a reader with no card says so, and refresh lists the readers again. */
    @Test
    public void theListKeepsRightThroughDetachAttachAndRefresh() throws Exception {
        CcidReaderModel first = new CcidReaderModel(0x1234, 0x5678, SHORT, card);
        CcidReaderModel second = new CcidReaderModel(0x1234, 0x5678, SHORT, card);
        // Same vendor and product as the others but no card, so it is listed with
        // STATUS_NO_SMARTCARD_IN_READER.
        CcidReaderModel empty = new CcidReaderModel(0x1234, 0x5678, SHORT, null);
        first.attach(activity);
        second.attach(activity);
        registerListeners();
        CcidReaderModel asked = asked(first, second);
        answer(asked, true);
        answer(asked(asked == first ? second : first), true);
        assertEquals(2, callback(1).size());
        first.unplug(activity);
        // Unplugging the first reader leaves one in the second callback.
        assertEquals(1, callback(2).size());
        // Arrives after the listeners are registered, so the context asks for its permission in
        // turn.
        empty.plugIn(activity);
        answer(asked(empty), true);
        List<SmartCardReader> readers = callback(3);
        assertEquals(2, readers.size());
        // The new reader must not reuse the slot id of the one still attached after the first was
        // removed.
        assertTrue(readers.get(0).getSlotID() != readers.get(1).getSlotID());
        // The newcomer is listed second.
        assertEquals(SmartCardReader.STATUS_NO_SMARTCARD_IN_READER, readers.get(1).getConnectionStatus());

        AndroidSigningContext.getInstance().refreshConnectedSmartCards();
        // Refreshing produces a fourth callback with both readers.
        assertEquals(2, callback(4).size());
    }

    /** Without the USB permission no connection opens: each reader gives up, at once when interrupted. */
    @Test
    public void aReaderWhoseDeviceWillNotOpenGivesUp() throws Exception {
        UsbManager manager = activity.getSystemService(UsbManager.class);
        // Each constructor is given a device whose permission was never asked for or granted.
        List<BiFunction<UsbManager, UsbDevice, SmartCardReader>> kinds = List.of(GenericCcidCardReader::new, VascoCardReader::new, CcidCardReader::new);
        List<FutureTask<String>> builds = new ArrayList<>();
        // Three builds without and then three with the thread interrupted first, in that order in
        // builds.
        for (boolean interrupted : new boolean[]{false, true}) {
            for (BiFunction<UsbManager, UsbDevice, SmartCardReader> kind : kinds) {
                UsbDevice device = new CcidReaderModel(TOKEN, 1564, SHORT, card).attach(activity);
                FutureTask<String> build = new FutureTask<>(() -> {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    try {
                        return "built " + kind.apply(manager, device);
                    } catch (IllegalStateException e) {
                        // Thread.interrupted reports and clears the flag, so the result tells
                        // whether the reader left it set when giving up.
                        return "gave up" + (Thread.interrupted() ? ", interrupted" : "");
                    }
                });
                builds.add(build);
                Thread thread = new Thread(build);
                // Daemon, so a constructor that never returns cannot keep the JVM running; the
                // 10-second get then fails the test.
                thread.setDaemon(true);
                thread.start();
            }
        }
        for (int i = 0; i < builds.size(); i++) {
            // The first kinds.size() builds ran uninterrupted and must only give up; the rest must
            // give up with the interrupt flag still set.
            assertEquals(i < kinds.size() ? "gave up" : "gave up, interrupted", builds.get(i).get(10, TimeUnit.SECONDS));
        }
    }

    /** T=1: a block that reached the card garbled goes again, and the IFSC the card asks for mid-answer is kept to. */
    @Test
    public void aT1ReaderResendsAGarbledBlockAndKeepsToTheCardsIfsc() throws Exception {
        CcidReaderModel model = new CcidReaderModel(TOKEN, 0x0608, TPDU, card);
        SmartCardReader reader = attach(model);
        // The next block reaches the card garbled; the select after it succeeds only if the reader
        // sends it again.
        model.garbleBlocks(1);
        assertTrue(reader.sendAPDU(OctetString.fromHexString("00A4000C023D00")).isSuccessful());
        assertTrue(reader.sendAPDU(OctetString.fromHexString("00A4000C022F10")).isSuccessful());
        // From here the card asks for an IFSC of 16 in the middle of its next answer.
        model.requestIfsc(16);
        // Le 00 asks for up to 256 bytes, and all 256 must come back whole after the IFSC change.
        assertEquals(256, reader.sendAPDU(OctetString.fromHexString("00B0000000")).getData().length);
        // Its 32-byte data field is twice the new IFSC, so the reader must split it into I-blocks
        // of at most 16 bytes; the response itself is not checked.
        reader.sendAPDU(OctetString.fromHexString("00A4000C20" + "00".repeat(32)));
        // The model logs any I-block above the IFSC, and the whole log becomes the failure
        // message.
        assertFalse(model.getLog().toString(), model.getLog().contains("T=1 I-block over IFSC 16"));
    }
}
