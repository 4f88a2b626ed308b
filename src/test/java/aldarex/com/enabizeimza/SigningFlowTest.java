/*
 * Drives a signing session end to end: open fills Settings with two sample documents, the holder,
 * TC number, card PIN and reader name, then starts a SigningSession. readyToSign then scans,
 * selects the reader, waits for the holder read from the card and returns the status shown once
 * the documents are fetched. Each test checks one outcome of that path: the document count, a
 * service error for an unknown transaction, no certificate for a host outside trustedHosts, a full
 * sign with callback and verification, and refusals of a wrong or empty PIN. The @After hook
 * closes whatever session the test opened.
 */
package aldarex.com.enabizeimza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import start.SigningSession;

/**
 * The app's signing flow with the stand-in card, ACR3901U-S1 reader and signing service, driven
 * through the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningFlowTest {

    private static final String HOLDER = "Ayşe Yılmaz";
    private static final String READER = "ACR3901U-S1 4711";
    /**
     * Prefix of each refused sign() result; the card's own reason follows after the newline.
     */
    private static final String SIGN_ERROR = "İmza sırasında bir sorun ile karşılaşılmıştır\n";

    private SigningSession session;
    /**
     * Read by open, so a test that changes it must do so before calling readyToSign.
     */
    private String trustedHosts = "127.0.0.1";

    private void open(boolean link, String linkTransactionUUID) throws Exception {
        SigningSession.Settings settings = new SigningSession.Settings();
        settings.documents = SigningSession.sampleDocuments(2);
        settings.holder = HOLDER;
        settings.tc = "10000000146";
        settings.cardPin = "4321";
        settings.readerName = READER;
        settings.link = link;
        settings.linkTransactionUUID = linkTransactionUUID;
        settings.trustedHosts = trustedHosts;
        session = new SigningSession(settings, null);
        session.start();
    }

    /** Opens the link, connects the reader and waits for the documents; returns the status. */
    private String readyToSign(String linkTransactionUUID) throws Exception {
        open(true, linkTransactionUUID);
        session.scan();
        session.selectReader(READER);
        assertEquals(HOLDER, session.waitForHolder());
        return session.waitForDocuments();
    }

    @After
    public void close() {
        // Guards tests that fail before open has assigned a session.
        if (session != null) {
            session.close();
        }
    }

    @Test
    public void scanListsTheReaderAndReturnsItsName() throws Exception {
        open(true, null);
        assertEquals(Collections.singletonList(READER), session.scan());
        assertEquals(READER, session.tapReader(READER));
    }

    @Test
    public void certificatesAreReadAndTheHolderShown() throws Exception {
        // A session opened with link false; the status is still expected to be empty once the
        // holder is read.
        open(false, null);
        session.selectReader(session.scan().get(0));
        assertEquals(HOLDER, session.waitForHolder());
        assertEquals("", session.status());
    }

    @Test
    public void documentsAreFetched() throws Exception {
        // The two sample documents set in open give the count shown in the status line.
        assertEquals("2 adet belge imzalanacak", readyToSign(null));
    }

    @Test
    public void serviceErrorIsShown() throws Exception {
        // The unknown transaction id comes back at the end of the service's message, after the
        // generic communication line.
        assertEquals("Sunucu ile iletişimde sorun yaşandı.\nİşlem bulunamadı: 00000000-unknown", readyToSign("00000000-unknown"));
    }

    @Test
    public void aLinkToAnUntrustedHostGetsNoCertificate() throws Exception {
        trustedHosts = "imza.saglik.example";
        // Only asserts that the documents were not fetched, whatever status replaces that line.
        assertNotEquals("2 adet belge imzalanacak", readyToSign(null));
        assertNull(session.getService().getCertificate());
    }

    @Test
    public void allDocumentsAreSignedVerifiedAndTheCallbackOpened() throws Exception {
        readyToSign(null);
        // sign returns null on success and a message otherwise.
        assertNull(session.sign("4321"));
        Intent callback = session.waitForCallback();
        assertEquals(session.getService().getCallbackUrl(), callback.getDataString());
        // One result and one verification per sample document, two in all.
        assertEquals(2, session.getService().getResults().size());
        assertEquals(2, session.getService().getVerifiedCount());
    }

    @Test
    public void wrongPinIsRefusedWithTheCardsRetryCountAndTheRightOneSigns() throws Exception {
        readyToSign(null);
        assertEquals(SIGN_ERROR + "PIN is incorrect", session.sign("1111"));
        // Status word 63 C2 is the card's refusal, its low nibble reporting two tries left.
        assertEquals(Arrays.asList("63 C2"), session.getCardStatusWords());
        // The refused attempt reaches no result, so the correct PIN afterwards still signs both
        // documents.
        assertEquals(0, session.getService().getResults().size());
        assertNull(session.sign("4321"));
        assertEquals(2, session.getService().getVerifiedCount());
    }

    @Test
    public void emptyPinIsRefused() throws Exception {
        readyToSign(null);
        assertEquals(SIGN_ERROR + "Cannot sign with no User PIN", session.sign(""));
        assertEquals(0, session.getService().getResults().size());
    }
}
