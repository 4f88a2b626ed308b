package aldarex.com.enabizeimza.tasks;

/**
 * Notify activity that a finalize task finished
 */
public interface FinalizeUrlTaskResponse
{
    /**
     * output carries messageText, which can be null, including on success.
     */
    void processFinish(boolean isSuccessful, String output);
}
