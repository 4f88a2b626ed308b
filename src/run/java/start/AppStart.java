package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.service.SigningService;

/**
 * The app's start: opens the app under Robolectric as Android would, with the stand-in card,
 * ACR3901U-S1 reader and signing service, and plays the user through connecting, reading the
 * card and signing, printing each step. Settings (-Dname=value):
 * <ul>
 * <li>start.documents: the documents folder (default: a new folder of two small documents)</li>
 * <li>start.holder, start.tc: the card holder's name and TC number</li>
 * <li>start.cardPin: the card's PIN; start.pin: the PIN the user types (both default 1234)</li>
 * <li>start.retryPin: the PIN the user types again if signing fails</li>
 * <li>enabizeimza.trustedHosts: the app's trusted service hosts (default: the stand-in's 127.0.0.1)</li>
 * <li>start.reader: the reader's name; start.tckk: true for a TCKK card</li>
 * <li>start.link: false to open the app with no link, as from the launcher</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        SigningSession.Settings settings = new SigningSession.Settings();
        String documents = setting("start.documents", null);
        settings.documents = documents != null ? new File(documents) : SigningSession.sampleDocuments(2);
        settings.holder = setting("start.holder", settings.holder);
        settings.tc = setting("start.tc", settings.tc);
        settings.cardPin = setting("start.cardPin", settings.cardPin);
        settings.readerName = setting("start.reader", settings.readerName);
        settings.tckk = Boolean.parseBoolean(setting("start.tckk", String.valueOf(settings.tckk)));
        settings.link = Boolean.parseBoolean(setting("start.link", String.valueOf(settings.link)));
        String pin = setting("start.pin", settings.cardPin);

        SigningSession session = new SigningSession(settings, System.out);
        try {
            session.start();
            if (!settings.link) {
                System.out.println("No link: nothing to sign");
                return;
            }
            List<String> readers = session.scan();
            if (!readers.contains(settings.readerName)) {
                System.out.println("The reader is not listed; nothing to tap");
                return;
            }
            session.selectReader(settings.readerName);
            if (session.waitForHolder().isEmpty()) {
                System.out.println("No holder shown: the card's certificates were not read");
                return;
            }
            if (!session.waitForDocuments().endsWith(" adet belge imzalanacak")) {
                System.out.println("No documents to sign");
                return;
            }
            String error = session.sign(pin);
            String retryPin = setting("start.retryPin", null);
            if (error != null && retryPin != null) {
                System.out.println("Signing stopped; the screen shows: " + error.replace("\n", " / "));
                System.out.println("The user tries again");
                error = session.sign(retryPin);
            }
            if (error != null) {
                System.out.println("Signing stopped; the screen shows: " + error.replace("\n", " / "));
            } else {
                session.openInBrowser(session.waitForCallback());
            }
            SigningService service = session.getService();
            System.out.println("The service verified " + service.getVerifiedCount() + " of " + service.getDocuments().size() + " document(s)");
            for (SigningService.Result result : service.getResults()) {
                System.out.println("  " + result);
            }
        } finally {
            session.close();
        }
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
