/*
 * Switches the card off through a CCID reader: run() sends one 10-byte command header, carrying a
 * sequence number taken from the counter shared by all channels, then reads and discards the
 * reader's reply.
 */
package com.quarivik.aldarex.android.cardReader.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.utils.OctetString;

/**
 * The Class CcidPowerOff.
 *
 */
public final class CcidPowerOff extends CcidChannel {
	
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
	public CcidPowerOff(final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint,
			final UsbDeviceConnection connection) {
		super(inEndpoint, outEndpoint, connection);
	}
	
	/**
	 * Power off.
	 */
	public void run() {
		// The header holds no payload, so the whole 10-byte array is the message; byte 6 takes the
		// next shared sequence number.
		final byte[] request = new byte[] { 0x63, 0x00, 0x00, 0x00, 0x00, 0x00, nextSequence(), 0, 0, 0 };
		new StringBuilder("CCID Request of Power Off: ").append(OctetString.getHexString(request, "utf-8"));
		// A negative transfer result means the send failed, so the reply is not read and the
		// method ends silently.
		if ((this.connection.bulkTransfer(this.outEndpoint, request, request.length, 2000)) < 0) {
			return;
		}
		final byte[] response = new byte[255];
		this.connection.bulkTransfer(this.inEndpoint, response, response.length, 2000);
	}
}
