/*
 * Powers the card on through a CCID reader and returns the data the reader sends after its 10-byte
 * reply header. powerOn() sends a bare header, reads one reply of at most 255 bytes with a
 * 2-second timeout, and returns null on any failed step.
 */
package com.quarivik.aldarex.android.cardReader.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.utils.OctetString;

/**
 * The Class CcidPowerOn.
 *
 */
public final class CcidPowerOn extends CcidChannel {
	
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
	public CcidPowerOn(final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint,
			final UsbDeviceConnection connection) {
		super(inEndpoint, outEndpoint, connection);
	}
	
	/**
	 * Power on.
	 *
	 * @return the byte[]
	 */
	public byte[] powerOn() {
		// The message is a header with a zero payload length; byte 6 is the next value of the
		// sequence counter shared by every channel.
		final byte[] request = new byte[] { 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, nextSequence(), 0, 0, 0 };
		new StringBuilder("CCID Request of PowerOn: ").append(OctetString.getHexString(request, "utf-8"));
		if ((this.connection.bulkTransfer(this.outEndpoint, request, request.length, 2000)) < 0) {
			return null;
		}
		final byte[] buffer = new byte[255];
		final int received = this.connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, 2000);
		// Fewer than 10 bytes cannot hold a full header, so the reply is rejected before any
		// header byte is read.
		if (received < 10) {
			return null;
		}
		final byte[] response = new byte[received];
		System.arraycopy(buffer, 0, response, 0, response.length);
		new StringBuilder("CCID Response of PowerOn: ").append(OctetString.getHexString(response, "utf-8"));
		// 0x80 is the same reply type that CcidTransport tests as -128.
		if ((0xff & response[0]) != 0x80) {
			return null;
		}
		// Byte 7 is the reader's status byte; any nonzero value makes this return null.
		if (response[7] != 0) {
			return null;
		}
		// Strips the 10-byte header. For example, a 30-byte reply yields 20 bytes of card data.
		final byte[] result = new byte[received - 10];
		System.arraycopy(response, 10, result, 0, result.length);
		return result;
	}
}
