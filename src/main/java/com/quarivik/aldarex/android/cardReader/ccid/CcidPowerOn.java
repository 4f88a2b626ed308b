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
		final byte[] request = new byte[] { 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, nextSequence(), 0, 0, 0 };
		new StringBuilder("CCID Request of PowerOn: ").append(OctetString.getHexString(request, "utf-8"));
		if ((this.connection.bulkTransfer(this.outEndpoint, request, request.length, 2000)) < 0) {
			return null;
		}
		final byte[] first = new byte[255];
		final int response = this.connection.bulkTransfer(this.inEndpoint, first, first.length, 2000);
		if (response < 10) {
			return null;
		}
		final byte[] second = new byte[response];
		System.arraycopy(first, 0, second, 0, second.length);
		new StringBuilder("CCID Response of PowerOn: ").append(OctetString.getHexString(second, "utf-8"));
		if ((0xff & second[0]) != 0x80) {
			return null;
		}
		if (second[7] != 0) {
			return null;
		}
		final byte[] result = new byte[response - 10];
		System.arraycopy(second, 10, result, 0, result.length);
		return result;
	}
}
