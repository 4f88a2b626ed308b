/*
 * Launches the app's screens under Robolectric with Bluetooth LE present and enabled, and reads
 * the text they show. status builds MainActivity from an intent and returns its status line after
 * checking the activity did not finish during setup. It is used for a full signing link with
 * base64-encoded URLs, for a link carrying only transactionUUID, and for a plain launch with no
 * link. assertScreen checks that three simple activities show their string resource as the first
 * child of the content view.
 */
package aldarex.com.enabizeimza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aldarex.com.enabizeimza.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void bluetoothOn() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before every test so each screen is created with the Bluetooth LE feature present
        // and an adapter that reports enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoding free of line breaks, which would otherwise end up inside the
        // query parameter.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private static String status(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Fails the test if the activity closed itself during setup instead of showing a status.
        assertFalse(activity.isFinishing());
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    @Test
    public void signingLinkAsksForTheReader() {
        String link = "enabizeimza://sign?transactionUUID=t-1&initializeUrl=" + base64("http://127.0.0.1/i")
                + "&finalizeUrl=" + base64("http://127.0.0.1/f") + "&callbackUrl=" + base64("http://127.0.0.1/c");
        assertEquals("İmza işlemini yerine getirmek için, lütfen akıllı kart okuyucunuza bağlanınız.",
                status(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    @Test
    public void shortLinkIsReadToo() {
        // No host and no URL parameters: the transaction id alone reaches the same reader prompt
        // as the full link.
        assertEquals("İmza işlemini yerine getirmek için, lütfen akıllı kart okuyucunuza bağlanınız.",
                status(new Intent(Intent.ACTION_VIEW, Uri.parse("enabizeimza://?transactionUUID=t-2"))));
    }

    @Test
    public void noLinkMeansNothingToSign() {
        // ACTION_MAIN with no data stands for a normal launch, which shows the nothing-to-sign
        // message.
        assertEquals("Herhangi bir imzalama işleminiz bulunmamaktadır.", status(new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void plainScreensShowTheirLayouts() {
        assertScreen(CommunicationError.class, R.string.communication_error);
        assertScreen(SignDocument.class, R.string.doc_download);
        assertScreen(SuccessfullySignedDocument.class, R.string.successfully_signed);
    }

    private static void assertScreen(Class<? extends Activity> screen, int text) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on each layout having a TextView as its root view inside the content frame.
        assertEquals(activity.getString(text), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
