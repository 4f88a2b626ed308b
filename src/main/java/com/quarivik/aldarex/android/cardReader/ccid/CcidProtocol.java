/*
 * Sends one fixed 17-byte CCID message to the reader and reads its reply. getProtocol() returns
 * nothing, so a failed send or a reply shorter than a header ends it without any sign to the
 * caller. It reuses only the endpoints, connection and sequence counter inherited through
 * CcidTransport.
 */
package com.quarivik.aldarex.android.cardReader.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.utils.OctetString;

/**
 * The Class CcidProtocol.
 *
 */
public final class CcidProtocol extends CcidTransport {
	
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
	public CcidProtocol(final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint,
			final UsbDeviceConnection connection) {
		super(inEndpoint, outEndpoint, connection);
	}
	
	/**
	 * Requests the protocol and reads the reader's response.
	 */
	public void getProtocol() {
		// The header declares a 7-byte payload in bytes 1 to 4. The 10 header bytes plus those 7
		// make the 17 (0x11) bytes that are sent. Byte 6 is the next shared sequence number.
		final byte[] request = new byte[] { 0x61, 0x07, 0x00, 0x00, 0x00, 0x00, nextSequence(), 0x01, 0, 0, 0x11, 0x10, 0x00, 0x45, 0x00, (byte) 0xFE, 0x00 };
		new StringBuilder("Get Protocol Request is: ").append(OctetString.getHexString(request, "utf8"));
		if ((this.connection.bulkTransfer(this.outEndpoint, request, 0x11, 2000)) < 0) {
			return;
		}
		final byte[] buffer = new byte[512];
		final int received = this.connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, 2000);
		// Up to 512 bytes are read with a 2-second timeout, and a reply shorter than the 10-byte
		// header is dropped.
		if (received < 10) {
			return;
		}
		final byte[] response = new byte[received];
		System.arraycopy(buffer, 0, response, 0, response.length);
		new StringBuilder("Set Protocol Response is: ").append(OctetString.getHexString(response, "utf8"));
		// Copies the bytes after the header from the raw buffer into a local array. The method
		// keeps nothing once it ends.
		final byte[] result = new byte[response.length - 10];
		System.arraycopy(buffer, 10, result, 0, result.length);
	}
	
}
