/*
 * Implements the signing device contract for mobile signature by delegating to a MobileOperator.
 * Signing and certificate lookup pass the operator's own cell phone number. Every overridden card
 * operation throws UnsupportedOperationException, so callers use the byte-array overload and
 * getCertificateInfo.
 */
package com.quarivik.aldarex.android.devices;

import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.certs.MobileCertProfile;
import com.quarivik.aldarex.devices.ArkSigningDevice;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.mobile.operators.MobileOperator;
import com.quarivik.aldarex.mobile.struct.ResponseSignDataPKCS1;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * mobileDevice is set to true here, unlike the card reader device.
 */
public class MobileSigningDevice extends ArkSigningDevice {
    
    private MobileOperator mobileOperator;
    /**
     * Sent to the operator with each sign request; it stays null until setMessageToShow is called.
     */
    private String messageToShow;
    
    /**
     * No license check runs here, and a null operator is accepted.
     */
    public MobileSigningDevice(MobileOperator mobileOperator) throws AldaRexException {        
        super();
        this.mobileOperator = mobileOperator;
        this.mobileDevice = true;
    }

    @Override
    public void initialize() throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void verify() throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<ArkX509Certificate> listCertificates() throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] signPKCS1InSession(ArkX509Certificate certificate, byte[] thumb) throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Uses the phone number and message held now, so the operator and message must be set before
     * this call; a null operator throws NullPointerException.
     */
    public ResponseSignDataPKCS1 signPKCS1InSession(byte[] thumb) throws AldaRexException {
        return this.mobileOperator.signDataPKCS1(this.mobileOperator.getCellPhoneNumber(), this.messageToShow, thumb);
    }

    @Override
    public byte[] cipherDecrypt(X509Certificate x509Certificate, byte[] signature) throws AldaRexException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public MobileOperator getMobileOperator() {
        return mobileOperator;
    }

    public void setMobileOperator(MobileOperator mobileOperator) {
        this.mobileOperator = mobileOperator;
    }

    /**
     * Returns null instead of throwing when no operator has been set.
     */
    public MobileCertProfile getCertificateInfo() throws AldaRexException {
        if (this.getMobileOperator() != null) {
            return this.getMobileOperator().getCertificateInfo(getMobileOperator().getCellPhoneNumber());
        }
        return null;
    }

    public String getMessageToShow() {
        return messageToShow;
    }

    public void setMessageToShow(String messageToShow) {
        this.messageToShow = messageToShow;
    }
}
