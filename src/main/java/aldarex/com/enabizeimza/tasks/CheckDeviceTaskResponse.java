package aldarex.com.enabizeimza.tasks;

/**
 * Callback invoked when the device check task finishes.
 */
public interface CheckDeviceTaskResponse
{
    /**
     * responseCode is the server's JSON code, and it is also 0 when no body was parsed.
     */
    void processFinish(boolean isSuccessful, String output, int responseCode, String qrCode);
}
