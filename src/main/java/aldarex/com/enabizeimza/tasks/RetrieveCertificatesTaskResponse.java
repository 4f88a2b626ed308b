package aldarex.com.enabizeimza.tasks;

import com.quarivik.aldarex.certs.ArkX509Certificate;

import java.util.List;

/**
 * It is called after the certificates of user is loaded from the smart card.
 */
public interface RetrieveCertificatesTaskResponse
{
    /**
     * certificates is null whenever isSuccessful is false.
     */
    void processFinish(boolean isSuccessful, String output, List<ArkX509Certificate> certificates);
}
