package com.quarivik.aldarex.android.cardReader.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * The Class CcidApduTransceiver.
 *
 */
public final class CcidApduTransceiver extends CcidTransport {
	
	/**
	 * Constructor.
	 *
	 * @param inEndpoint
	 *            the in endpoint
	 * @param outEndpoint
	 *            the out endpoint
	 * @param connection
	 *            the connection
	 */
	public CcidApduTransceiver(final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint,
			final UsbDeviceConnection connection) {
		super(inEndpoint, outEndpoint, connection);
	}
	
	/**
	 * Transceive.
	 *
	 * @param commandApdu
	 *            the command apdu
	 * @return the byte[]
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	public byte[] transceive(final byte[] commandApdu) throws AldaRexException {
		final byte[] response = super.exchangeApdu(commandApdu);
		if (response.length < 2) {
			return new byte[0];
		} else {
			return response;
		}
		
	}
	
}
