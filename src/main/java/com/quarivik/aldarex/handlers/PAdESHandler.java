/*
 * Produces a PAdES signature for a PDF in three steps run by sign. First, initializeSigning builds
 * a temporary PDF through the inner PDFOfflineSigner, stores it on the task and writes the SHA-256
 * digest of the returned document bytes. Next, a detached CAdES signature over that digest is made
 * with the signing device. Last, finalizeSignature embeds that signature into the temporary PDF
 * and writes the result. The PAdESSigningTask carries state between the steps, so
 * initializeSigning must run before finalizeSignature on the same task. Each public step rethrows
 * AldaRexException unchanged and wraps any other exception in a new AldaRexException.
 */
package com.quarivik.aldarex.handlers;

import android.util.Log;

import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.license.LicenseManager;
import com.quarivik.aldarex.tasks.CAdESSigningTask;
import com.quarivik.aldarex.tasks.PAdESSigningTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class PAdESHandler extends AbstractAldaRexHandler {
    /**
     * Construction fails unless the license singleton has already been loaded into a passing
     * state, because check throws for the not-checked status and for every failing status.
     */
    public PAdESHandler() throws AldaRexException {
        LicenseManager.getInstance().check();
    }

    public static PAdESHandler newInstance() throws AldaRexException {
        return new PAdESHandler();
    }

    public void addLtv() {

    }

    /**
     * Non-static inner helper; each step creates a fresh one, so no state passes through it
     * between initializeSigning and finalizeSignature.
     */
    private class PDFOfflineSigner {
        /**
         * initializeSigning hashes the array this returns and keeps whatever is written to
         * outputStream as the task's temporary PDF.
         */
        public byte[] createEmptySignature(byte[] docBytes, OutputStream outputStream, PAdESSigningTask signingTask) throws AldaRexException {
            return null;
        }

        public void createSignature(InputStream inputStream, OutputStream outputStream, String signatureFieldName, byte[] signatureData) throws AldaRexException {
        }

        /**
         * Copies the whole stream into memory in 16 KiB chunks; the loop ends when read returns -1
         * at end of stream, and any read failure is wrapped in AldaRexException.
         */
        public byte[] toByteArray(InputStream inputStream) throws AldaRexException {
            int byteRead;
            byte[] buffer = new byte[16384];

            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                while ((byteRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, byteRead);
                }

                return byteArrayOutputStream.toByteArray();
            }
            catch(Exception e) {
                Log.e("AldaRex - PAdESHandler", "Cannot create empty signature", e);
                throw new AldaRexException("Cannot create empty signature", e);
            }
        }
    }

    public void sign(ArkSigningDevice signingDevice, PAdESSigningTask signingTask, OutputStream signatureStream) throws AldaRexException {
        try {
            CAdESBuilder cadesBuilder = new CAdESBuilder();

            ByteArrayOutputStream cadesEmptySignature = new ByteArrayOutputStream();
            // Fills cadesEmptySignature with the 32-byte SHA-256 digest and stores the temporary
            // PDF on signingTask, where finalizeSignature later reads it.
            initializeSigning(signingTask, cadesEmptySignature);

            CAdESSigningTask cadesSigningTask = new CAdESSigningTask();
            // The CAdES step signs this digest rather than the PDF bytes, which is why the content
            // is not attached and no signing time is added.
            cadesSigningTask.setContentDigest(cadesEmptySignature.toByteArray());
            cadesSigningTask.isContentAttached(false);
            cadesSigningTask.setAddSigningTime(false);
            cadesSigningTask.setSigningCertificate(signingTask.getSigningCertificate());
            cadesSigningTask.setDigestAlgorithm(cadesSigningTask.getDigestAlgorithm());
            cadesSigningTask.setSignatureType(signingTask.getSignatureType());
            ByteArrayOutputStream cadesSignature = new ByteArrayOutputStream();
            // The encoded CAdES output written into cadesSignature becomes the signature data
            // handed to finalizeSignature.
            cadesBuilder.sign(signingDevice, cadesSigningTask, cadesSignature);
            finalizeSignature(signingTask, cadesSignature.toByteArray(), signatureStream);
        }
        catch(AldaRexException e) {
            Log.e("AldaRex - PAdESHandler", "Cannot create PAdES signature");
            throw e;
        }
        catch(Exception e) {
            Log.e("AldaRex - PAdESHandler", "Cannot create PAdES signature");
            throw new AldaRexException("Cannot create PAdES signature", e);
        }
    }

    public void finalizeSignature(PAdESSigningTask signingTask, byte[] signatureData, OutputStream signatureStream) throws AldaRexException {
        try {
            // Reads the temporary PDF stored by initializeSigning; without that earlier call on
            // this task there is no document to embed into.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(signingTask.getTempPDF());
            PDFOfflineSigner pdfOfflineSigner = new PDFOfflineSigner();
            // The target signature field name comes from the task's logo settings.
            pdfOfflineSigner.createSignature(inputStream, signatureStream, signingTask.getLogo().getSignatureFieldName(), signatureData);
        }
        catch(AldaRexException e) {
            Log.e("AldaRex - PAdESHandler", "Cannot create signed PDF from temp document");
            throw e;
        }
        catch(Exception e) {
            Log.e("AldaRex - PAdESHandler", "Cannot create signed PDF from temp document");
            throw new AldaRexException("Cannot create signed PDF from temp document", e);
        }
    }

    public void initializeSigning(PAdESSigningTask signingTask, OutputStream digestStream) throws AldaRexException {
        try {
            PDFOfflineSigner pdfOfflineSigner = new PDFOfflineSigner();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // createEmptySignature writes the temporary PDF into byteArrayOutputStream and returns
            // the bytes that are hashed below.
            byte[] docBytes = pdfOfflineSigner.createEmptySignature(signingTask.getPdfData(), byteArrayOutputStream, signingTask);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray on the next line still
            // returns everything written.
            byteArrayOutputStream.close();
            signingTask.setTempPDF(byteArrayOutputStream.toByteArray());
            // MessageDigest looks algorithm names up case-insensitively, so the lowercase name
            // resolves; the digest is always 32 bytes.
            MessageDigest sha256 = MessageDigest.getInstance("sha-256");
            byte[] digest = sha256.digest(docBytes);
            digestStream.write(digest, 0, digest.length);
        }
        catch(AldaRexException e) {
            Log.e("AldaRex - PAdESHandler", "Cannot generate temp signed PDF file");
            throw e;
        }
        catch(Exception e) {
            Log.e("AldaRex - PAdESHandler", "Cannot generate temp signed PDF file");
            throw new AldaRexException("Cannot generate temp signed PDF file", e);
        }
    }
}
