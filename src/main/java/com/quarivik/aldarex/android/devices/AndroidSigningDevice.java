/*
 * Reads certificates from a contact smart card and signs data on it by sending raw command APDUs
 * through a SmartCardReader. listCertificates powers the card on, selects the master file and then
 * the signature application, and reads each certificate file it finds into the reader's
 * certificate list. A card detected by TCKKHandler also yields one more certificate from a
 * separate dedicated file. computeSignature depends on that list, which it reads through
 * getCardCertificates, to map a certificate to its private key slot. It then verifies the PIN,
 * sets the security environment and sends the sign command. Both paths power the card off in a
 * finally block.
 */
package com.quarivik.aldarex.android.devices;

import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotLoginToSigningDeviceException;
import com.quarivik.aldarex.exceptions.CannotPerformAPDUException;
import com.quarivik.aldarex.exceptions.CardReaderIsLockedException;
import com.quarivik.aldarex.handlers.TCKKHandler;
import com.quarivik.aldarex.license.LicenseManager;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A signing device backed by a physical card reader; mobileDevice is false for this subclass.
 */
public class AndroidSigningDevice extends ArkSigningDevice {

    /**
     * Owns the card connection and also serves as the cache for listed certificates and card
     * metadata.
     */
    private final SmartCardReader reader;

    /**
     * Held between calls and sent in VERIFY; it may be null or empty when the reader has its own
     * PIN pad.
     */
    private String userPIN;

    /**
     * The license check runs last, after the reader and flags are set, and any exception it throws
     * propagates out of the constructor.
     */
    public AndroidSigningDevice(SmartCardReader reader) throws AldaRexException {
        super();
        this.reader = reader;
        this.mobileDevice = false;
        this.maxSignAttempts = 8;
        // Perform License control
        LicenseManager.getInstance().checkDevice(this);
    }

    public SmartCardReader getReader() {
        return reader;
    }

    public String getUserPIN() {
        return userPIN;
    }

    public void setUserPIN(String userPIN) {
        this.userPIN = userPIN;
    }

    /**
     * Does nothing; the card is powered on and off inside each operation instead.
     */
    @Override
    public void initialize() throws AldaRexException {

    }

    @Override
    public void verify() throws AldaRexException {

    }

    /**
     * The card is read only when the reader's list is null or empty; otherwise the cached list is
     * returned unchanged. Failures return null and set STATUS_INVALID_CERTIFICATE.
     */
    @Override
    public List<ArkX509Certificate> listCertificates() throws AldaRexException {
        //check if the certificates already are listed from the reader
        if (this.reader.getCertificates() == null || this.reader.getCertificates().isEmpty()) {
            // Clearing below needs a non-null list, so one is created first; the same list object
            // is returned on every early exit.
            if (this.reader.getCertificates() == null) {
                this.reader.setCertificates(new ArrayList<ArkX509Certificate>());
            }
            this.reader.getCertificates().clear();
            try {
                // With no answer from powerOn the empty list is returned, and the finally block
                // still powers the card off.
                if (this.reader.powerOn() == null) {
                    return this.reader.getCertificates();
                }
                // detect the type of TCKK card
                boolean isTCKK = TCKKHandler.newInstance().isCardTypeTCKK(this.reader);
                selectMasterFile();
                ArkResponseAPDU resp;
                // Select the e-signature application
                resp = selectFileByPath(isTCKK);
                if (resp.getSW1() != (byte) 0x90 || resp.getSW2() != 0x00) {
                    Log.e("AldaRex - AndroidSigningDevice", "Cannot connect to the esignature application of the card");
                    return this.reader.getCertificates();
                }

                // Probes five elementary files: i = 0 gives 0x10, so the EF ids run 2F10 to 2F14.
                for (int i = 0; i < 5; i++) {
                    //Get the hex address according to the increment
                    int increment = i + 0x10;
                    byte[] addr = new byte[]{(byte) 0x2F, (byte) increment};
                    resp = selectElementaryFile(addr);
                    // Status 6A82 means the file was not found, so a missing slot is skipped
                    // quietly rather than logged.
                    if (resp.getSW1() == 0x6a && resp.getSW2() == (byte) 0x82) {
                        // File not found, skip this address
                        continue;
                    }
                    if (resp.getSW1() != (byte) 0x90 || resp.getSW2() != 0x00) {
                        Log.e("AldaRex - AndroidSigningDevice", "Cannot Retrieve AKIS certificate");
                        continue;
                    }

                    // The length comes from the select response data (see parseCertificateLength);
                    // anything of 100 bytes or less, including a negative value, is not read.
                    int len = parseCertificateLength(resp.getData());
                    if (len > 100) {
                        byte[] certBytes = null;
                        try {
                            ByteArrayOutputStream buff = new ByteArrayOutputStream();
                            // Read the binary
                            readCertificateData(len, buff);
                            certBytes = buff.toByteArray();
                            // Certificates from these slots get type 1; computeSignature counts
                            // only type 1 entries to find a key index, so their order in the list
                            // matters.
                            ArkX509Certificate cert = new ArkX509Certificate(certBytes);
                            cert.setCertificateType(1);
                            this.reader.getCertificates().add(cert);
                        } catch (Exception ex) {
                            Log.e("AldaRex - AndroidSigningDevice", "Cannot parse the certificate with length " + len + " and data:\n" + OctetString.getHexString(certBytes, "utf-8"), ex);
                        }
                    }
                }

                // The extra certificate sits under another DF, so the path is reselected from the
                // master file before selecting its EF.
                if (isTCKK) {
                    selectMasterFile();
                    selectDedicatedFile();
                    resp = selectTCKKCertificateFile();

                    if (resp.getSW1() == (byte) 0x90 && resp.getSW2() == 0x00) {
                        int len = parseCertificateLength(resp.getData());

                        // This file needs a length above 1000, and the certificate is stored as
                        // type 2 and not qualified; computeSignature keys its DF and PIN choice
                        // off type 2.
                        if (len > 1000) {
                            try {
                                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                                // Read the binary
                                readCertificateData(len, buff);
                                ArkX509Certificate cert = new ArkX509Certificate(buff.toByteArray());
                                cert.setCertificateType(2);
                                cert.setQualified(false);
                                this.reader.getCertificates().add(cert);
                            } catch (Exception ex) {
                                Log.e("AldaRex - AndroidSigningDevice", "Cannot parse the certificate", ex);
                            }
                        }
                    }
                }

                // Metadata is set only after a read that raised no exception, and the status
                // becomes connected even if no certificate was found.
                this.reader.setCardType(this.reader.getReaderName());
                this.reader.setDriver("");
                this.reader.setLabel(this.reader.getReaderName());
                this.reader.setSmartCardType("");
                this.reader.setConnectionStatus(SmartCardReader.STATUS_CONNECTED);
            } catch (IllegalArgumentException ex) {
                Log.e("AldaRex - AndroidSigningDevice", "Cannot list the certificates", ex);
                this.reader.setConnectionStatus(SmartCardReader.STATUS_INVALID_CERTIFICATE);
                return null;
            } catch (Exception ex) {
                Log.e("AldaRex - AndroidSigningDevice", "Cannot list the certificates", ex);
                this.reader.setConnectionStatus(SmartCardReader.STATUS_INVALID_CERTIFICATE);
                return null;
            } finally {
                // Powering off runs on every exit path, and an error here is logged only, so it
                // never replaces the method's result.
                try {
                    this.reader.iccPowerOff();
                } catch (Exception ex) {
                    Log.e("AldaRex - AndroidSigningDevice", "Cannot ICC power-off the card reader");
                }
            }
        }
        return this.reader.getCertificates();
    }

    /**
     * Returns the key reference for the certIndex-th private key, where certIndex counts type 1
     * certificates in list order.
     */
    private int findPrivateKeyIndex(int certIndex, boolean isTCKK) throws AldaRexException {
        // IF TCKK then Private key index is static
        if (isTCKK) {
            // A fixed mapping with no card access: certIndex 0 gives 129, which as a byte is -127
            // and is sent as 0x81 by manageSecurityEnvironment.
            return ((byte) (certIndex + 129));
        }
        ArkResponseAPDU resp = null;
        int error = 0;

        // Send the APDU
        for (int i = 0; i < 8; i++) {
            // READ RECORD is tried up to eight times, and the loop stops at the first successful
            // response.
            byte[] command = new byte[]{0, (byte) 0xB2, 1, 0x0C, 0}; // READ RECORD 1 of the key list EF 0001 (SFI 1) of the current DF
            resp = this.reader.sendAPDU(command);
            if (resp.isSuccessful()) {
                break;
            }
            error++;
        }

        if (!resp.isSuccessful()) {
            Log.e("AldaRex - AndroidSigningDevice", "Cannot find private key index");
            throw new AldaRexException("Cannot find private key index");
        } else {
            byte[] record = resp.getData();
            // Byte 2 of the record is taken as the entry count; entries are four bytes each and
            // start at offset 5.
            int noOfRecord = record[2];
            byte pinPosition = -1;
            // nonePrivate counts only private-key entries. For certIndex 1 with private entries at
            // recno 0 and 2, the second match breaks at recno 2 and record[13] is returned.
            for (int recno = 0, nonePrivate = 0; recno < noOfRecord; recno++) {
                int base = (4 * recno) + 5;
                pinPosition = record[base];
                // The low five bits of the entry's third byte equal to 31 (0x1F) mark a private
                // key.
                int res = record[base + 2] & 0x1f;
                if (res == 31) {
                    if (nonePrivate == certIndex) {
                        break;
                    }
                    nonePrivate++;//Private key
                }
                // Clearing the position on every entry that did not break means a loop that runs
                // out without a match leaves -1, which raises the exception below.
                pinPosition = -1;
            }

            if (pinPosition == -1) {
                Log.e("AldaRex - AndroidSigningDevice", "No private key can be found");
                throw new AldaRexException("No private key can be found");
            }
            return pinPosition;
        }
    }

    /**
     * An empty PIN is rejected only when the reader has no PIN pad; with a pad a null PIN leads to
     * a VERIFY without PIN data.
     */
    @Override
    public byte[] signPKCS1InSession(ArkX509Certificate certificate, byte[] dataToSign) throws AldaRexException {
        // PIN
        // Only check if the PIN is empty and the card reader doesn't support local PIN selection
        if (!this.reader.hasPINReader()) {
            if (this.userPIN == null || this.userPIN.equals("")) {
                Log.e("AldaRex - AndroidSigningDevice", "Cannot sign with no User PIN");
                throw new AldaRexException("Cannot sign with no User PIN");
            }
        }

        // First we have to check the module license
        return computeSignature(certificate, dataToSign);
    }

    /**
     * Fixed order on the card: power on, select the MF, select the DF, resolve the key reference,
     * VERIFY, MSE, then the sign command. The card is powered off in finally whether or not
     * signing succeeds.
     */
    private byte[] computeSignature(ArkX509Certificate certificate, byte[] dataToSign) throws AldaRexException {
        byte[] signature;
        try {
            this.reader.powerOn();
            boolean isCardTypeTCKK = TCKKHandler.newInstance().isCardTypeTCKK(this.reader);
            //Check the license module according the currently selected certificate
            if (certificate.getCertificateType() == 2) {
                LicenseManager.getInstance().checkModule("");
            } else {
                LicenseManager.getInstance().checkModule("");
            }
            selectMasterFile();
            ArkResponseAPDU response;
            // Select signature file
            if (certificate.getCertificateType() == 2) {
                // A type 2 certificate signs from the dedicated file with the default key
                // reference 0x81; other types use the application selected by selectFileByPath.
                selectDedicatedFile();
            } else {
                selectFileByPath(isCardTypeTCKK);
            }

            int ptr = 0x81;
            int selectedCertIndex = 0;
            if (!(certificate.getCertificateType() == 2)) {
                boolean found = false;
                // Matching is by serial number among type 1 certificates only. The list comes from
                // the reader cache, so listCertificates must have filled it; with an empty list
                // the certificate is not found.
                for (ArkX509Certificate cert : this.getCardCertificates()) {
                    if (cert.getCertificateType() != 1) {
                        continue;
                    }
                    if (certificate.getSerialNumber().equals(cert.getSerialNumber())) {
                        found = true;
                        break;
                    }
                    selectedCertIndex++;
                }
                // A certificate that is not on the card has no key here to sign with
                if (!found) {
                    throw new AldaRexException("The certificate is not on the card");
                }

                // After this call the PIN is verified with the TCKK form only when the certificate
                // is type 2; the card detection result is not used there.
                ptr = findPrivateKeyIndex(selectedCertIndex, isCardTypeTCKK);
            }

            //check the pin
            verifyPIN(certificate.getCertificateType() == 2);

            //manage security environment
            manageSecurityEnvironment(ptr, certificate.getCertificateType() == 2);

            // Now we call sign(data)
            byte[] asnData = buildASN1ForDataToBeSigned(dataToSign);
            // sendSignRequest returns either success or a 61XX status, so the else branch handles
            // only the case where the card has more data.
            response = sendSignRequest(asnData);
            if (response.isSuccessful()) {
                signature = response.getData();
            } else {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                buff.write(response.getData());
                String sw = response.getSW().replace(" ", "");
                // 61 XX means that the card has additional data for us
                byte[] getResp = new byte[]{0, (byte) 0xC0, 0, 0, OctetString.fromHexString(sw)[1]};
                // GET RESPONSE asks for exactly SW2 bytes: for SW "61 80" the hex string is
                // "6180", byte [1] is 0x80 and 128 bytes are requested. Data from the first
                // response is written to the buffer before them.
                response = this.reader.sendAPDU(getResp);
                buff.write(response.getData());

                if (!response.isSuccessful()) {
                    Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + response.getSW());
                    throw new Exception("Cannot select MF");
                }
                signature = buff.toByteArray();
            }

        } catch (AldaRexException ex) {
            // AldaRex exceptions such as a locked card or a wrong PIN are rethrown unchanged; any
            // other exception is wrapped in a generic one.
            Log.e("AldaRex - AndroidSigningDevice", "Cannot perform signing", ex);
            throw ex;
        } catch (Exception ex) {
            Log.e("AldaRex - AndroidSigningDevice", "Cannot perform signing", ex);
            throw new AldaRexException("Cannot perform signing");
        } finally {
            try {
                this.reader.iccPowerOff();
            } catch (Exception ex) {
                Log.e("AldaRex - AndroidSigningDevice", "Cannot power off the card reader");
            }
        }
        return signature;
    }

    /**
     * Returns an empty array without contacting the card.
     */
    @Override
    public byte[] cipherDecrypt(X509Certificate x509Certificate, byte[] data) throws AldaRexException {
        return new byte[]{};
    }

    /**
     * Sends MANAGE SECURITY ENVIRONMENT SET with a single key reference tag 0x84; only the low
     * byte of ptr is used, so -127 and 129 both give 0x81.
     */
    private ArkResponseAPDU manageSecurityEnvironment(int ptr, boolean isTCKK) throws AldaRexException {
        ArkResponseAPDU resp;
        byte[] command;

        // Manage security environment
        if (isTCKK) {
            command = new byte[]{0, 0x22, 0x41, (byte) 0xB6, 3, (byte) 0x84, 1, (byte) ptr};
        } else {
            command = new byte[]{0, 0x22, 0x41, (byte) 0xB6, 3, (byte) 0x84, 1, (byte) ptr};

        }
        resp = this.reader.sendAPDU(command);
        if (!resp.isSuccessful()) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
            throw new CannotPerformAPDUException("Cannot Manage Security Environment");
        }
        return resp;
    }

    /**
     * Builds VERIFY with the PIN bytes as data; a null PIN gives Lc 0 and a bare five-byte
     * command. Its status words map to exceptions.
     */
    private ArkResponseAPDU verifyPIN(boolean isTCKK) throws AldaRexException {

        ArkResponseAPDU resp;
        byte[] command;
        // With no PIN set a PIN pad reader takes it: VERIFY goes out with no PIN data
        String pin = this.userPIN == null ? "" : this.userPIN;

        // Verify PIN
        if (isTCKK) {
            // Reference 0x01 is used for type 2 certificates and 0x81 for the others.
            command = new byte[] {
                (byte) 0x00,
                (byte) 0x20,
                (byte) 0x00,
                (byte) 0x01,
                (byte) pin.length() };
        } else {
            command = new byte[] {
                (byte) 0x00,
                (byte) 0x20,
                (byte) 0x00,
                (byte) 0x81,
                (byte) pin.length() };

        }
        // The command is the header followed by pin.length() bytes of the PIN's default-charset
        // encoding.
        byte[] bytesReq = new byte[command.length + pin.length()];
        System.arraycopy(command, 0, bytesReq, 0, command.length);
        System.arraycopy(pin.getBytes(), 0, bytesReq, command.length, pin.length());
        resp = this.reader.sendAPDU(bytesReq);
        // The status is compared as an uppercase hex string with spaces removed, so "90 00"
        // matches "9000".
        String resSW = resp.getSW().toUpperCase().replace(" ", "");
        if (!resSW.equals("9000")) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
            // 6983 and 6984 both surface as CardReaderIsLockedException; 63C2, 63C1 and 63C0
            // (failed verification with a retry count) surface as a wrong PIN, and any other code
            // as a generic error.
            if (resSW.equals("6983")) {
                Log.e("AldaRex - AndroidSigningDevice", "The card is locked");
                throw new CardReaderIsLockedException("The card is locked");
            } else if (resSW.equals("63C2") || resSW.equals("63C1") || resSW.equals("63C0")) {
                Log.e("AldaRex - AndroidSigningDevice", "PIN is incorrect");
                throw new CannotLoginToSigningDeviceException("PIN is incorrect");
            } else if (resSW.equals("6984")) {
                Log.e("AldaRex - AndroidSigningDevice", "The card is locked");
                throw new CardReaderIsLockedException("The card is locked");
            } else {
                throw new AldaRexException("Undefined card reader response " + resp.getSW());
            }
        }
        return resp;
    }

    /**
     * PERFORM SECURITY OPERATION with P1P2 9E9A asks the card for a digital signature over the DER
     * data from buildASN1ForDataToBeSigned.
     */
    private ArkResponseAPDU sendSignRequest(byte[] asnData) throws AldaRexException {
        byte[] prefix = new byte[]{0, 0x2A, (byte) 0x9E, (byte) 0x9A};
        // Layout is four header bytes, one Lc byte, the data, and one Le byte of 0. Lc is a single
        // byte, so this encoding holds at most 255 bytes of data.
        byte[] apduBytes = new byte[asnData.length + 4 + 2];// 4 header;  Lc and Le
        System.arraycopy(prefix, 0, apduBytes, 0, 4);
        apduBytes[4] = (byte) asnData.length;
        System.arraycopy(asnData, 0, apduBytes, 5, asnData.length);
        apduBytes[apduBytes.length - 1] = 0;
        //send to the reader
        ArkResponseAPDU resp = this.reader.sendAPDU(apduBytes);
        // 61XX is let through so the caller can fetch the rest with GET RESPONSE; any other
        // failure throws.
        if (!resp.isSuccessful() && resp.getSW1() != 0x61) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
            throw new CannotPerformAPDUException("Cannot perform signing on device");
        }
        return resp;
    }

    /**
     * SELECT with P1 02 and P2 04 picks an EF under the current DF and asks for file control data.
     * Lc is fixed at 2, so fileId must be two bytes.
     */
    private ArkResponseAPDU selectElementaryFile(byte[] fileId) throws AldaRexException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        try {
            buff.write(new byte[]{0, (byte) 0xA4, 2, 4, 2});
            buff.write(fileId);
            buff.write(new byte[]{0});
        } catch (Exception ex) {
            throw new AldaRexException(ex);
        }
        // Now send the bytes
        ArkResponseAPDU resp = this.reader.sendAPDU(buff.toByteArray());
        // Failure is only logged and never thrown; callers inspect SW1 and SW2 to tell a missing
        // file from other errors.
        if (!resp.isSuccessful()) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
        }
        return resp;
    }

    /**
     * Reads the current EF with repeated READ BINARY commands and appends each chunk to buff; it
     * returns the last response.
     */
    private ArkResponseAPDU readCertificateData(int len, ByteArrayOutputStream buff) throws AldaRexException {
        ArkResponseAPDU resp = null;
        int i = 0;
        int noChunk = 1;
        int remaining = len;
        while (remaining > 0) {
            ByteArrayOutputStream readBinary = new ByteArrayOutputStream();
            try {
                byte[] header = new byte[]{0, (byte) 0xB0};
                readBinary.write(header);
                // Offset
                readBinary.write(i == 0 ? new byte[]{0, 0} : new byte[]{(byte) (i >> 8), (byte) i});
                // Le
                readBinary.write(new byte[]{0x00});
            } catch (Exception ex) {
                throw new AldaRexException(ex);
            }

            // Le 0 asks for as many bytes as the card will send, and P1P2 carries offset i high
            // byte first.
            resp = this.reader.sendAPDU(readBinary.toByteArray());
            if (!resp.isSuccessful() && resp.getSW1() != 0x61) {
                Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
                throw new CannotPerformAPDUException("Cannot read certificate data");
            }
            try {
                buff.write(resp.getData());
            } catch (Exception ex) {
                throw new AldaRexException(ex);
            }
            // The offset advances by the count getNr reports. For len 600 with chunks of 256, 256
            // and 88 bytes, the reads start at 0, 256 and 512, and i reaches 600, which ends the
            // loop.
            i = i + resp.getNr();
            if (i >= len) {
                //We have got all the data, break the loop
                break;
            }
            noChunk++;
            remaining -= resp.getNr();
        }
        return resp;
    }

    /**
     * Takes bytes 4 and 5 of the select response data as a big-endian signed short: 0x05 0xA0
     * gives 1440, and a first byte of 0x80 or above gives a negative length. At least six bytes of
     * data are required.
     */
    private static int parseCertificateLength(byte[] fileInfo) {
        byte[] arr = new byte[]{fileInfo[4], fileInfo[5]};
        return ByteBuffer.wrap(arr).getShort();
    }

    /**
     * Reads the reader's cache directly; nothing here loads certificates from the card.
     */
    private List<ArkX509Certificate> getCardCertificates() {
        return this.reader.getCertificates();
    }

    // PC/SC APDU operations
    private ArkResponseAPDU selectMasterFile() throws AldaRexException {
        ArkResponseAPDU resp;

        // Select MF
        byte[] header = new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x3F, 0, 0};
        // Selects file 3F00; both a null response and a failed status throw, so the next selection
        // always starts from the master file.
        resp = reader.sendAPDU(header);

        if (resp == null) {
            Log.e("BaseSmartCardHandler", "There is no response from smartcard reader");
            throw new CannotPerformAPDUException("Cannot select MF");
        }

        if (!resp.isSuccessful()) {
            Log.e("BaseSmartCardHandler", "The response error code is " + resp.getSW());
            throw new CannotPerformAPDUException("Cannot select MF");
        }
        return resp;
    }

    /**
     * Selects DF 3D10 from the master file, and so must follow selectMasterFile; a failed status
     * throws.
     */
    private ArkResponseAPDU selectDedicatedFile() throws AldaRexException {
        ArkResponseAPDU resp;

        // Select DF KDU
        byte[] header = new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x3D, 0x10, 0}; // DF KDU is 3D10, the DF under MF that TCKKHandler looks for
        resp = this.reader.sendAPDU(header);

        if (!resp.isSuccessful()) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
            throw new CannotPerformAPDUException("Cannot select DF KDU");
        }
        return resp;
    }

    // PC/SC APDU operations
    private ArkResponseAPDU selectFileByPath(boolean isCardTypeTCKK) throws AldaRexException {
        ArkResponseAPDU resp;

        // Select the e-signature application
        byte[] principalApplication;
        // The application DF is 3D01 for a card detected by TCKKHandler and 3D00 otherwise.
        if (isCardTypeTCKK) {
            principalApplication = new byte[]{
                (byte) 0x3D, 0x01
            };
        } else {
            principalApplication = new byte[]{
                (byte) 0x3D, 0x00
            };
        }

        // Now we form a byte array and send to PC/SC reader device
        byte[] selectFileBytes = new byte[principalApplication.length + 5 + 1];
        // The header is CLA 0, INS A4 (SELECT), P1 P2 0 0 and Lc 2, followed by the two-byte id
        // and a trailing Le of 0.
        selectFileBytes[0] = 0;
        selectFileBytes[1] = (byte) 0xA4;
        selectFileBytes[2] = 0;
        selectFileBytes[3] = 0;
        selectFileBytes[4] = (byte) 2;

        System.arraycopy(principalApplication, 0, selectFileBytes, 5, principalApplication.length);
        selectFileBytes[selectFileBytes.length - 1] = 0;

        // Now send the bytes
        resp = this.reader.sendAPDU(selectFileBytes);

        if (!resp.isSuccessful()) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
            throw new CannotPerformAPDUException("Cannot select MF");
        }
        return resp;
    }

    /**
     * Selects EF 2F01 under the current DF and so expects selectDedicatedFile first; a failed
     * status throws.
     */
    private ArkResponseAPDU selectTCKKCertificateFile() throws AldaRexException {

        ArkResponseAPDU resp;

        byte[] selectFileBytes = new byte[]{0, (byte) 0xA4, 2, 4, 2, 0x2F, 0x01, 0}; // the TCKK certificate is EF 2F01 in DF KDU

        // Now send the bytes
        resp = this.reader.sendAPDU(selectFileBytes);

        if (!resp.isSuccessful()) {
            Log.e("AldaRex - AndroidSigningDevice", "The response error code is " + resp.getSW());
            throw new CannotPerformAPDUException("Cannot Select EF - TCKK Certificate");
        }
        return resp;
    }

}
