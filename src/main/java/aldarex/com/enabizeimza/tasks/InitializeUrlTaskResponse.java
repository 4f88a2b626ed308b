package aldarex.com.enabizeimza.tasks;

import aldarex.com.enabizeimza.struc.DocumentToBeSigned;

import java.util.List;

/**
 * Notify activity that an initialize task finished.
 */
public interface InitializeUrlTaskResponse
{
    /**
     * documentsList is never null and may hold entries even on failure.
     */
    void processFinish(boolean isSuccessful, String output, List<DocumentToBeSigned> documentsList);
}
