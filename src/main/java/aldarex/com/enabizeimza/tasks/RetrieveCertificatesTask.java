/*
 * Reads the certificates from a smart card on a background thread and hands them to a callback.
 * doInBackground wraps the reader passed as the first execute argument in an AndroidSigningDevice
 * and asks it for its certificates. onPostExecute passes the flag, message and list to the
 * callback on the main thread.
 */
package aldarex.com.enabizeimza.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;

import java.util.List;

/**
 * It retrieves the certificates on the smart card.
 */
public class RetrieveCertificatesTask extends AsyncTask
{
    private final static String LOG_TAG = "ENabiziEimza - RCT";

    RetrieveCertificatesTaskResponse callback = null;

    boolean isSuccessful = false;
    String messageText = "";

    List<ArkX509Certificate> certificates = null;

    public RetrieveCertificatesTask(RetrieveCertificatesTaskResponse aCallBack)
    {
        callback = aCallBack;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The cast sits outside the try, so execute must receive a SmartCardReader as its first
        // argument; anything else throws instead of becoming a message.
        SmartCardReader smartCardReader = (SmartCardReader) params[0];

        try
        {
            AndroidSigningDevice theSigningDevice = new AndroidSigningDevice(smartCardReader);

            Log.i(LOG_TAG, "Retrieving certificates on smart card " + smartCardReader.getDeviceName());

            certificates = theSigningDevice.listCertificates();
            isSuccessful = true;
        }
        catch (AldaRexException e)
        {
            isSuccessful = false;
            // Library errors pass their own message through unchanged; certificates stays null on
            // any failure.
            messageText = e.getMessage();
        }
        catch (Exception e)
        {
            isSuccessful = false;
            messageText = "Bilinmeyen hata. " + e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Object result)
    {
        if(callback != null)
            callback.processFinish(isSuccessful, messageText, certificates);
    }
}
