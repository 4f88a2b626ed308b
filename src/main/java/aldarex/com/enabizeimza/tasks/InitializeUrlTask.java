/*
 * Starts a signing transaction by sending the signer's certificate and the transaction id to the
 * server, and collects the documents the server returns to be signed. doInBackground form-encodes
 * the two values and POSTs them to the initialize URL. On HTTP 200, parseJsonResponse turns each
 * element of the data array into a DocumentToBeSigned with its UUID, title and decoded digest
 * bytes. The flag, message and list build up in fields, and onPostExecute passes them to the
 * callback on the main thread; doInBackground always returns null.
 */
package aldarex.com.enabizeimza.tasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import aldarex.com.enabizeimza.struc.DocumentToBeSigned;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Android AsyncTask that sends the initialize operation data to the server.
 *
 * The server returns the digest(s) of the content(s) of the document(s) that will be signed
 * in the form of base64 strings. The digest values are converted to byte array format.
 */
public class InitializeUrlTask extends AsyncTask<String, Void, JSONObject>
{
    private final static String LOG_TAG = "ENabizEimza - IUT";

    private InitializeUrlTaskResponse callback = null;

    private String initializeUrl = null;
    private String taskId = null;
    private String certificateHex = null;

    private boolean isSuccessful = false;
    private String messageText;

    /**
     * Filled only by parseJsonResponse and never cleared. It reaches the callback even when
     * isSuccessful is false, and may then hold documents that were parsed before an error.
     */
    private List<DocumentToBeSigned> documentsList = new ArrayList<DocumentToBeSigned>();

    public InitializeUrlTask(InitializeUrlTaskResponse aCallBack, String aInitializeUrl, String aTaskId, String aCertificateHex)
    {
        callback = aCallBack;
        initializeUrl = aInitializeUrl;
        taskId = aTaskId;
        certificateHex = aCertificateHex;
    }

    @Override
    protected JSONObject doInBackground(String... params)
    {
        JSONObject theParams = new JSONObject();

        String encodedParams = null;

        // The body is built before any connection, so a failure here returns with no message set
        // and an empty list.
        try
        {
            theParams.put("transactionUUID", taskId);
            theParams.put("certificateHex", certificateHex);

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
            Log.i(LOG_TAG, "Starting calling URL " + initializeUrl);
            // Build the URL object
            url = new URL(initializeUrl);

            // Open connection to URL
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The char count equals the byte count because the encoded body is plain ASCII,
            // matching the one byte per char that writeBytes writes.
            connection.setRequestProperty("Content-Length", String.valueOf(encodedParams.length()));
            connection.connect();

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(encodedParams);
            wr.flush();
            wr.close();

            // Read only after the body has been written and the stream closed, because
            // getResponseCode completes the request.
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
                // A readable 200 defaults to success; parseJsonResponse then overrides the flag
                // from the JSON content.
                isSuccessful = true;

                parseJsonResponse(result);
            }
            else
            {
                Log.e(LOG_TAG, "Received response\n" + connection.getResponseMessage());
                isSuccessful = false;
            }

            // Logged on both the 200 and the non-200 path.
            Log.i(LOG_TAG, "Completed calling URL " + initializeUrl);
        }
        // Handle exceptions
        catch (final MalformedURLException exception)
        {
            Log.e(LOG_TAG, "Cannot call initialize url " + initializeUrl, exception);
            isSuccessful = false;
            messageText = "Hatalı initializeUrl parametresi geçilmiş";
        }
        catch (final IOException exception)
        {
            Log.e(LOG_TAG, "Cannot connect to the url " + initializeUrl, exception);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        catch (final Exception exception)
        {
            // Also catches the IllegalArgumentException that Base64.decode throws in
            // parseJsonResponse, since that method catches only JSONException; a malformed digest
            // is therefore reported with the connection message.
            Log.e(LOG_TAG, "Cannot connect to the url " + initializeUrl, exception);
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
     * Produces key=value pairs joined by &, URL-encoded as UTF-8; a transaction id "t1" and
     * certificate hex "0a" give transactionUUID=t1&certificateHex=0a.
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
            int theResponseCode = jsonObj.getInt("responseCode");
            if(theResponseCode == 0)
            {
                // getJSONArray throws when data is missing or not an array, which sends control to
                // the catch. An empty array is accepted: isSuccessful becomes true and the list
                // stays empty.
                JSONArray theDataArray = jsonObj.getJSONArray("data");
                if(theDataArray != null && theDataArray.length() > 0)
                {
                    for(int i = 0; i < theDataArray.length(); i++)
                    {
                        DocumentToBeSigned theApprovedDocument = new DocumentToBeSigned();

                        // Each element needs string UUID, title and digestBase64 values. A missing
                        // key throws JSONException partway through the loop, so documents added
                        // before it stay in documentsList while the outcome becomes a failure.
                        JSONObject theOneDocumentObj = theDataArray.getJSONObject(i);
                        theApprovedDocument.setDocumentUuid(theOneDocumentObj.getString("UUID"));
                        theApprovedDocument.setDocumentSubject(theOneDocumentObj.getString("title"));

                        String theBase64Digest = theOneDocumentObj.getString("digestBase64");
                        // An empty digestBase64 leaves the document's digest unset instead of
                        // failing. Otherwise the text is decoded to raw bytes, so "AQID" becomes
                        // the three bytes 1, 2, 3.
                        if(theBase64Digest != null && !theBase64Digest.isEmpty())
                        {
                            byte[] theByteArray = Base64.decode(theBase64Digest, Base64.DEFAULT);
                            theApprovedDocument.setDigest(theByteArray);
                        }

                        documentsList.add(theApprovedDocument);
                    }
                }

                isSuccessful = true;
            }
            else
            {
                // getString throws when responseMessage is absent, which turns a rejection into
                // the JSON format message.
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
        // Runs on the main thread after doInBackground; the list passed on is the same instance
        // the parser filled.
        if(callback != null)
            callback.processFinish(isSuccessful, messageText, documentsList);
    }
}
