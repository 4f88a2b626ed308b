/*
 * Asks a server, on a background thread, whether a device serial number is known, and hands back
 * the QR code it returns. doInBackground sends a GET with the serial as a query value. On HTTP 200
 * it reads the body and passes it to parseJsonResponse, which sets the success flag, message,
 * response code and QR code fields. onPostExecute then reads those fields on the main thread and
 * forwards them to the callback. The JSONObject that doInBackground returns is always null and
 * carries nothing.
 */
package aldarex.com.enabizeimza.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a device against the server by its serial number and retrieves the QR code
 * returned for it.
 */
public class CheckDeviceTask extends AsyncTask<String, Void, JSONObject>
{
    private static final String LOG_TAG = "ENabizEimza - IUT";

    /**
     * Read once per instance from a system property, so the endpoint can be changed without
     * rebuilding; the literal is used only when the property is unset.
     */
    private final String DEVICE_CHECK_URL = System.getProperty("enabizeimza.deviceCheckUrl", "https://crm.vendor.example/api/Device");

    private CheckDeviceTaskResponse callback = null;

    private String deviceName = null;
    private String qrCode = null;
    private Boolean isSuccessful = false;
    private String messageText = null;
    /**
     * Holds the responseCode from the server's JSON body, not the HTTP status; it stays 0 when no
     * body was parsed.
     */
    private int responseCode = 0;

    public CheckDeviceTask(String deviceName, CheckDeviceTaskResponse aCallback)
    {
        this.callback = aCallback;
        this.deviceName = deviceName;
    }

    @Override
    protected JSONObject doInBackground(String... params)
    {
        URL url;
        HttpURLConnection connection = null;
        StringBuilder stringBuilder = new StringBuilder();
        String result = "";
        BufferedReader bufferedReader = null;

        try
        {
            // String.valueOf turns a null deviceName into the text "null" instead of throwing, and
            // URLEncoder turns a space into '+', so a serial of "AB 12" is sent as
            // SerialNumber=AB+12.
            Log.i(LOG_TAG, "Starting calling URL " + DEVICE_CHECK_URL + " for device " + deviceName);
            // Build the URL object, with the serial number encoded as a query value
            url = new URL(DEVICE_CHECK_URL + "?SerialNumber=" + URLEncoder.encode(String.valueOf(deviceName), "UTF-8"));

            // Open connection to URL
            connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 20000 ms, so an unreachable or silent server ends in the
            // IOException branch after about 20 seconds in the connect or read phase.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.connect();

            // getResponseCode waits for the status line; any status other than 200, including
            // other 2xx codes, takes the else branch.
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
                // Set before parsing so that a readable 200 counts as success by default;
                // parseJsonResponse then sets it back to false on a malformed or rejected body.
                isSuccessful = true;

                parseJsonResponse(result);

                Log.i(LOG_TAG, "Completed calling URL " + DEVICE_CHECK_URL);
            }
            else
            {
                Log.e(LOG_TAG, "Received response\n" + connection.getResponseMessage());
                // messageText is not set on this path, so the callback receives a null message and
                // the HTTP reason phrase appears only in the log.
                isSuccessful = false;
            }
        }
        // Handle exceptions
        catch (final MalformedURLException exception)
        {
            Log.e(LOG_TAG, "Cannot call initialize url " + DEVICE_CHECK_URL, exception);
            isSuccessful = false;
            messageText = "Hatalı CheckDevice parametresi geçilmiş";
        }
        catch (final IOException exception)
        {
            Log.e(LOG_TAG, "Cannot connect to the url " + DEVICE_CHECK_URL, exception);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        catch (final Exception exception)
        {
            // Also catches runtime failures, such as the ClassCastException raised when the
            // configured URL is not http or https.
            Log.e(LOG_TAG, "Cannot connect to the url " + DEVICE_CHECK_URL, exception);
            isSuccessful = false;
            messageText = "Sunucuya bağlanılamamaktadır. Internet bağlantı ayarlarınızı kontrol ediniz.";
        }
        finally
        {
            // connection is still null when building the URL fails, so disconnect runs only once a
            // connection was opened.
            if (connection != null)
            {
                // close the connection
                connection.disconnect();
            }
        }
        return null;
    }

    private void parseJsonResponse(String result)
    {
        JSONObject jsonObj = null;
        try
        {
            jsonObj = new JSONObject(result);

            // getInt throws JSONException when responseCode is missing or not numeric, which lands
            // in the catch below with the format message; only 0 is treated as accepted.
            responseCode = jsonObj.getInt("responseCode");

            if(responseCode == 0)
            {
                if(jsonObj.has("data"))
                {
                    JSONObject theDataObj = jsonObj.getJSONObject("data");
                    // Both data and data.QRCode must be present:
                    // {"responseCode":0,"data":{"QRCode":"X"}} yields qrCode "X" and success,
                    // while {"responseCode":0,"data":{}} fails with the invalid-data message.
                    if(theDataObj.has("QRCode"))
                    {
                        qrCode = theDataObj.getString("QRCode");
                        isSuccessful = true;
                    }
                    else
                    {
                        messageText = "Hatalı JSON verisi";
                        isSuccessful = false;
                    }
                }
                else
                {
                    messageText = "Hatalı JSON verisi";
                    isSuccessful = false;
                }
            }
            else
            {
                // has() guards the lookup, so a rejection without responseMessage fails with a
                // null message instead of throwing.
                if(jsonObj.has("responseMessage"))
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
    protected void onPostExecute(final JSONObject theResult)
    {
        // Runs on the main thread after doInBackground returns and reads the fields it wrote; a
        // null callback drops the outcome without notice.
        if(callback != null)
            callback.processFinish(isSuccessful, messageText, responseCode, qrCode);
    }
}
