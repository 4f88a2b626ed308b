/*
 * Posts a finished signature for one document back to the server and reports whether the server
 * accepted it. doInBackground packs the transaction id, signature hex and document UUID into a
 * JSONObject and turns that into a form-encoded body with encodeParams. It POSTs the body to the
 * finalize URL, and on HTTP 200 parseJsonResponse decides the outcome from the JSON responseCode.
 * The success flag and message are kept in fields and delivered to the callback by onPostExecute
 * on the main thread; doInBackground always returns null.
 */
package aldarex.com.enabizeimza.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It sends the signature of a document to the finalize URL.
 * The document is identified by its UUID.
 * The signature is given as a hex String.
 */
public class FinalizeUrlTask extends AsyncTask<String, Void, JSONObject>
{
    private final static String LOG_TAG = "ENabiziEimza - FUT";

    private FinalizeUrlTaskResponse callback = null;

    private String finalizeUrl = null;
    private String taskId = null;
    private String signatureHex = null;
    /**
     * Sent unchanged as text; this class does not check that the value is hex.
     */
    private String documentUuid = null;

    private boolean isSuccessful = false;
    private String messageText;

    public FinalizeUrlTask(FinalizeUrlTaskResponse aCallBack, String aFinalizeUrl, String aTaskId, String aDocumentUuid, String aSignatureHex)
    {
        callback = aCallBack;
        finalizeUrl = aFinalizeUrl;
        taskId = aTaskId;
        documentUuid = aDocumentUuid;
        signatureHex = aSignatureHex;
    }

    @Override
    protected JSONObject doInBackground(String... params)
    {
        JSONObject theParams = new JSONObject();

        Log.i(LOG_TAG, "### Sending signature of the document with UUID " + documentUuid);

        String encodedParams = null;

        // The body is built before any network work, so a failure here returns early with no
        // message set and the callback receives false with a null message.
        try {
            theParams.put("transactionUUID", taskId);
            theParams.put("signatureHex", signatureHex);
            theParams.put("UUID", documentUuid);

            encodedParams = encodeParams(theParams);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Cannot build json post params", e);
            isSuccessful = false;
            return null;
        }

        URL url;
        HttpURLConnection connection = null;
        StringBuilder stringBuilder = new StringBuilder();
        String result = "";
        BufferedReader bufferedReader = null;

        try
        {
            Log.i(LOG_TAG, "Starting calling URL " + finalizeUrl);
            // Build the URL object
            url = new URL(finalizeUrl);

            // Open connection to URL
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is counted in chars, which equals the byte count only because
            // encodeParams produces plain ASCII with percent escapes; writeBytes below likewise
            // writes one byte per char.
            connection.setRequestProperty("Content-Length", String.valueOf(encodedParams.length()));
            connection.connect();

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // The body has to be written before getResponseCode, which completes the request and
            // reads the status.
            wr.writeBytes(encodedParams);
            wr.flush();
            wr.close();

            int theResponseCode = connection.getResponseCode();
            // if everything went well, extract response body
            if (theResponseCode == HttpURLConnection.HTTP_OK)
            {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                String strLine = null;
                while ((strLine = bufferedReader.readLine()) != null)
                    stringBuilder.append(strLine + "\n");

                bufferedReader.close();

                result = stringBuilder.toString();
                // Marks a readable 200 as success first; parseJsonResponse then sets the final
                // value from the body.
                isSuccessful = true;

                parseJsonResponse(result);
            }
            else
            {
                Log.e(LOG_TAG, "Received response\n" + connection.getResponseMessage());
                isSuccessful = false;
            }

            // Logged on both the 200 and the non-200 path, so "Completed" does not mean the server
            // accepted the signature.
            Log.i(LOG_TAG, "Completed calling URL " + finalizeUrl);
        }
        // Handle exceptions
        catch (final MalformedURLException exception)
        {
            Log.e(LOG_TAG, "Cannot call initialize url " + finalizeUrl, exception);
            isSuccessful = false;
            messageText = "Hatalı initializeUrl parametresi geçilmiş";
        }
        catch (final IOException exception)
        {
            Log.e(LOG_TAG, "Cannot connect to the url " + finalizeUrl, exception);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        catch (final Exception exception)
        {
            Log.e(LOG_TAG, "Cannot connect to the url " + finalizeUrl, exception);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        finally
        {
            if (connection != null)
            {
                // close the connection
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Joins the pairs as key=value separated by &, URL-encoding both sides as UTF-8 after
     * toString. For example, transactionUUID "t 1" and signatureHex "0a" give
     * transactionUUID=t+1&signatureHex=0a. Pair order follows the JSONObject's key iteration, and
     * an empty object gives an empty string.
     */
    private String encodeParams(JSONObject aParams) throws Exception
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // iterate over the params and build a http url encoded string
        Iterator<String> itr = aParams.keys();

        while (itr.hasNext())
        {
            String key = itr.next();
            Object value = aParams.get(key);

            // The flag places & only between pairs, never before the first pair or after the last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }

    private void parseJsonResponse(String result)
    {
        JSONObject jsonObj = null;
        try
        {
            jsonObj = new JSONObject(result);
            // A missing or non-numeric responseCode throws into the catch below; only 0 counts as
            // accepted.
            int theResponseCode = jsonObj.getInt("responseCode");
            if(theResponseCode == 0)
            {
                isSuccessful = true;
            }
            else
            {
                // getString throws when responseMessage is absent, so a rejection without a
                // message is reported with the JSON format message instead.
                messageText = jsonObj.getString("responseMessage");
                isSuccessful = false;
            }
        }
        catch (JSONException e)
        {
            isSuccessful = false;
            messageText = "Gelen veri düzgün JSON formatında değil";
        }
    }

    @Override
    protected void onPostExecute(final JSONObject result)
    {
        // Runs on the main thread after doInBackground; a null callback drops the result.
        if(callback != null)
            callback.processFinish(isSuccessful, messageText);
    }
}
