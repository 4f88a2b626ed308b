/*
 * Signs one document's digest on a smart card off the UI thread and reports the outcome to a
 * callback. doInBackground writes the success flag, message and signature into fields, and
 * onPostExecute then hands them to processFinish, so each instance carries one result.
 */
package aldarex.com.enabizeimza.tasks;

import android.os.AsyncTask;
import android.util.Log;

import aldarex.com.enabizeimza.struc.DocumentToBeSigned;

import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * It signs the digest of one document with the smart card (PKCS#1).
 */
public class SignPkcs1Task extends AsyncTask
{
    private final static String LOG_TAG = "ENabiziEimza - SPT";

    SignPkcs1TaskResponse callback = null;
    AndroidSigningDevice signingDevice;
    ArkX509Certificate certificate;
    DocumentToBeSigned document;

    boolean isSuccessful = false;
    /**
     * Left empty on success; only the catch blocks fill it.
     */
    String messageText = "";
    /**
     * Stays null unless signPKCS1InSession returns, so a failed run reports a null signature.
     */
    byte[] signature = null;

    public SignPkcs1Task(SignPkcs1TaskResponse aCallBack, AndroidSigningDevice aSigningDevice,
                         ArkX509Certificate aCertificate, DocumentToBeSigned aDocument)
    {
        callback = aCallBack;
        signingDevice = aSigningDevice;
        certificate = aCertificate;
        document = aDocument;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        try
        {
            Log.i(LOG_TAG, "Signing document " + document.getDocumentUuid());

            signature = signingDevice.signPKCS1InSession(certificate, document.getDigest());
            isSuccessful = true;
        }
        catch (AldaRexException e)
        {
            isSuccessful = false;
            // The library's exception message is passed through unchanged as the output text.
            messageText = e.getMessage();
        }
        catch (Exception e)
        {
            isSuccessful = false;
            // Any other exception gets a fixed prefix before its message.
            messageText = "Bilinmeyen hata. " + e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Object result)
    {
        // Without a callback the result is dropped.
        if(callback != null)
            callback.processFinish(isSuccessful, messageText, signature);
    }
}
