package com.quarivik.aldarex.android.cardReader.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * The CCID communication
 *
 */
public abstract class CcidChannel {
	/** The in endpoint. */
	protected final UsbEndpoint inEndpoint;
	
	/** The out endpoint. */
	protected final UsbEndpoint outEndpoint;
	
	/** The connection. */
	protected final UsbDeviceConnection connection;
	
	/** The sequence. */
	private static byte sequence = 0x4a;
	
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
	public CcidChannel(final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint,
			final UsbDeviceConnection connection) {
		this.inEndpoint = inEndpoint;
		this.outEndpoint = outEndpoint;
		this.connection = connection;
	}
	
	/**
	 * Gets the next sequence.
	 *
	 * @return the next sequence
	 */
	public static byte nextSequence() {
		sequence++;
		return sequence;
	}
}
