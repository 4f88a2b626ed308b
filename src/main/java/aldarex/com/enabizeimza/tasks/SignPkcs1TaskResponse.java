package aldarex.com.enabizeimza.tasks;

/**
 * It is called after a document's digest is signed on the smart card.
 */
public interface SignPkcs1TaskResponse
{
    /**
     * signature is null whenever isSuccessful is false.
     */
    void processFinish(boolean isSuccessful, String output, byte[] signature);
}
