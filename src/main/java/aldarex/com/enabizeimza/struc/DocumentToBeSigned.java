package aldarex.com.enabizeimza.struc;

/**
 * A document that the service sends to be signed: its digest goes to the card, and the
 * signature is sent back under its UUID.
 */
public class DocumentToBeSigned
{
    private String documentUuid;
    private String documentSubject;
    private byte[] digest;
    private byte[] signature;

    public String getDocumentUuid()
    {
        return documentUuid;
    }

    public void setDocumentUuid(String documentUuid)
    {
        this.documentUuid = documentUuid;
    }

    public String getDocumentSubject()
    {
        return documentSubject;
    }

    public void setDocumentSubject(String documentSubject)
    {
        this.documentSubject = documentSubject;
    }

    public byte[] getDigest()
    {
        return digest;
    }

    public void setDigest(byte[] digest)
    {
        this.digest = digest;
    }

    public byte[] getSignature()
    {
        return signature;
    }

    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }
}
