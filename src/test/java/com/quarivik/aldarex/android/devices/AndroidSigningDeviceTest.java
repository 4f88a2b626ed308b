/*
 * Tests AndroidSigningDevice under Robolectric over a simulated USB CCID reader that holds one
 * e-signature card. reader() attaches the reader model to the test application, registers its USB
 * device with the shadow UsbManager as permitted, and wraps it in a VascoCardReader. Each test
 * then builds a device on that reader, lists the card's certificate and tries to sign, expecting
 * an AldaRexException either for a certificate whose key the card lacks or for a PIN-pad VERIFY
 * that nobody answers.
 */
package com.quarivik.aldarex.android.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.cardReader.VascoCardReader;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.card.EsignatureCard;
import standin.usb.CcidReaderModel;

@RunWith(RobolectricTestRunner.class)
public class AndroidSigningDeviceTest {

    /**
     * Shared by both tests; its PIN "1234" is the value the first test sets, so a wrong PIN cannot
     * be why that test's signing fails.
     */
    private final EsignatureCard card = new EsignatureCard("Ali Veli", "12345678901", "1234", false);

    /** A Vasco reader (product 0x0920 has a PIN pad) holding the card, attached and allowed. */
    private static SmartCardReader reader(CcidReaderModel model) {
        Application app = RuntimeEnvironment.getApplication();
        model.attach(app);
        UsbManager manager = app.getSystemService(UsbManager.class);
        // The true flag grants USB permission for the device, which the reader needs before it can
        // open it through this manager.
        shadowOf(manager).addOrUpdateUsbDevice(model.getDevice(), true);
        return new VascoCardReader(manager, model.getDevice());
    }

    @Test
    public void listsIntoANullListAndSignsOnlyWithTheGivenCertificatesKey() throws Exception {
        SmartCardReader reader = reader(new CcidReaderModel(0x1A44, 0x0001, CcidReaderModel.LEVEL_SHORT_APDU, card));
        // Starts the reader with a null certificate list; the device must still list exactly the
        // card's one certificate.
        reader.setCertificates(null);
        AndroidSigningDevice device = new AndroidSigningDevice(reader);
        assertEquals(1, device.listCertificates().size());
        device.setUserPIN("1234");
        // Comes from a second card with its own key, which the reader's card does not hold.
        ArkX509Certificate other = new ArkX509Certificate(new EsignatureCard("Ayşe Kaya", "10987654321", "1234", false).getCertificate());
        assertThrows(AldaRexException.class, () -> device.signPKCS1InSession(other, new byte[32]));
    }

    @Test
    public void aPinPadReaderIsSentVerifyWithNoPinSet() throws Exception {
        // Product 0x0920 is the PIN-pad model, so the device should send VERIFY with no PIN bytes
        // even though setUserPIN is never called.
        CcidReaderModel model = new CcidReaderModel(0x1A44, 0x0920, CcidReaderModel.LEVEL_SHORT_APDU, card);
        AndroidSigningDevice device = new AndroidSigningDevice(reader(model));
        ArkX509Certificate certificate = device.listCertificates().get(0);
        // the stand-in has no pad to type on, so the card answers the empty VERIFY with its tries left
        assertThrows(AldaRexException.class, () -> device.signPKCS1InSession(certificate, new byte[32]));
        // Checks for the exact XfrBlock the reader logged, whose length byte 00 shows that no PIN
        // bytes went to the card.
        assertTrue(model.getLog().contains("PC_to_RDR_XfrBlock level 0: 00 20 00 81 00"));
    }
}
