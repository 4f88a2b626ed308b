/*
 * Exchanges data with a smart card reader over USB bulk endpoints using CCID framing. exchangeApdu
 * wraps the command in a 10-byte XfrBlock header. The acs methods send the caller's bytes
 * unchanged, and tpduExchange appends an XOR checksum. Every path writes through bulkWrite in
 * chunks the size of the in endpoint's max packet. It then reads through receiveResponse, which
 * puts together full frames from receiveFrame and skips frames marked as time extensions. Each
 * method expects a reply of type -128 (0x80) and returns what follows the header. Every USB or
 * framing failure is raised as AldaRexException.
 */
package com.quarivik.aldarex.android.cardReader.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.spongycastle.util.Arrays;

/**
 * The Class CcidTransport.
 *
 */
public class CcidTransport extends CcidChannel {
	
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
	public CcidTransport(final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint, final UsbDeviceConnection connection) {
		super(inEndpoint, outEndpoint, connection);
	}
	
	/**
	 * Send frame.
	 *
	 * @param frame
	 *            the frame
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	private void sendFrame(final byte[] frame) throws AldaRexException {
		// Builds the 10-byte header in front of the payload: the message type, then the payload
		// length, slot 0, the shared sequence number, and three zero bytes.
		final int sendLen = frame.length;
		byte[] bulkMessage = new byte[10];
		bulkMessage[0] = 0x6F; // PC_to_RDR_XfrBlock
		// The length is stored little-endian in bytes 1 to 4. For example, a 261-byte APDU gives
		// 05 01 00 00.
		bulkMessage[1] = (byte) ((sendLen) >> 0);
		bulkMessage[2] = (byte) ((sendLen) >> 8);
		bulkMessage[3] = (byte) ((sendLen) >> 16);
		bulkMessage[4] = (byte) ((sendLen) >> 24);
		bulkMessage[5] = 0; // slot number
		bulkMessage[6] = nextSequence();
		bulkMessage[7] = 0; // RFU
		bulkMessage[8] = 0; // RFU
		bulkMessage[9] = 0; // RFU
		bulkMessage = Arrays.concatenate(bulkMessage, frame);
		bulkMessage = Arrays.concatenate(bulkMessage, new byte[] {});
		new StringBuilder("CCID Request is: ").append(OctetString.getHexString(bulkMessage, "utf-8"));
		// Writes the message in chunks. With a max packet size of 64, a 74-byte message goes out
		// as 64 bytes and then 10 bytes. A failing chunk throws, and the chunks after it are not
		// sent.
		for (int offset = 0; offset < bulkMessage.length; offset += this.inEndpoint.getMaxPacketSize()) {
			final int bytesToSend = Math.min(this.inEndpoint.getMaxPacketSize(), bulkMessage.length - offset);
			final byte[] packetBuffer = Arrays.copyOfRange(bulkMessage, offset, offset + bytesToSend);
			CcidTransport.this.bulkWrite(packetBuffer);
		}
	}
	
	/**
	 * Bulk write.
	 *
	 * @param buffer
	 *            the buffer
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	private void bulkWrite(final byte[] buffer) throws AldaRexException {
		// Uses a 20-second timeout. Any count other than the full buffer length, including a
		// negative error code, becomes an exception.
		final int ret = super.connection.bulkTransfer(super.outEndpoint, buffer, buffer.length, 20000);
		if (ret != buffer.length) {
			throw new AldaRexException("USB error - failed to transmit data " + ret);
		}
	}
	
	/**
	 * Gets the command status.
	 *
	 * @param ccid
	 *            the ccid
	 * @return the command status
	 */
	private static byte getCommandStatus(final byte[] ccid) {
		// Takes bits 6 and 7 of the status byte. For 0x80, the byte is -128, the arithmetic shift
		// by 6 gives -2, and masking with 3 gives 2.
		return (byte) ((ccid[7] >> 6) & 3);
	}
	
	/**
	 * Checks if is time extension.
	 *
	 * @param dataReceived
	 *            the data received
	 * @return true, if is time extension
	 */
	private static boolean isTimeExtension(final byte[] dataReceived) {
		return getCommandStatus(dataReceived) == 2;
	}
	
	/**
	 * Receive response.
	 *
	 * @return the response
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	private byte[] receiveResponse() throws AldaRexException {
		// Keeps reading whole frames while the reader reports a time extension (status 2). The
		// first frame with any other status is returned as a copy, and the loop does not end until
		// such a frame arrives or a read throws.
		while (true) {
			final byte[] result = this.receiveFrame();
			if (!CcidTransport.isTimeExtension(result)) {
				return Arrays.copyOfRange(result, 0, result.length);
			}
		}
	}
	
	/**
	 * Receive frame.
	 *
	 * @return the byte[]
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	private byte[] receiveFrame() throws AldaRexException {
		// Reads one CCID frame in packets of up to the in endpoint's max packet size. The first
		// packet must hold the full header. That header fixes the total length, and packets are
		// gathered until it is reached.
		final byte[] rxBuf = new byte[super.inEndpoint.getMaxPacketSize()];
		ByteArrayOutputStream result = null;
		int respLen = 0;
		do {
			final int rv = super.connection.bulkTransfer(super.inEndpoint, rxBuf, rxBuf.length, 20000);
			if (rv < 0) {
				throw new AldaRexException("USB error - failed to receive response " + rv);
			}
			if (result == null) {
				if (rv < 10) {
					throw new AldaRexException("USB-CCID error - failed to receive CCID header");
				}
				// Reads the little-endian payload length from bytes 1 to 4 of the first packet.
				final int dataLen = ByteBuffer.wrap(rxBuf, 1, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();
				// The upper bound keeps dataLen + 10 from overflowing int.
				if (dataLen < 0 || dataLen > Integer.MAX_VALUE - 10) {
					throw new AldaRexException("USB-CCID error - invalid CCID message length " + dataLen);
				}
				respLen = dataLen + 10;
				result = new ByteArrayOutputStream();
			}
			// A packet that goes past the announced total throws rather than being cut short. For
			// example, with dataLen 100 (respLen 110) and a 64-byte first packet, the next packet
			// may bring at most 46 bytes.
			if (rv > respLen - result.size()) {
				throw new AldaRexException("USB-CCID error - received more data than announced in CCID header");
			}
			result.write(rxBuf, 0, rv);
		} while (result.size() < respLen);
		return result.toByteArray();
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
	public final byte[] exchangeApdu(final byte[] commandApdu) throws AldaRexException {
		// Sends the command inside an XfrBlock header and waits for the reply, skipping time
		// extensions.
		this.sendFrame(commandApdu);
		byte[] response = this.receiveResponse();
		new StringBuilder("CCID Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("CCID Response length is: ").append(response.length);
		// RDR_to_PC_DataBlock
		if (-128 != response[0]) {
			throw new AldaRexException("no data received");
		}
		final byte[] apduResponseHead = response;
		// receiveFrame only returns frames of at least 10 bytes, so this length is never negative.
		// A header-only reply gives an empty array.
		response = new byte[apduResponseHead.length - 10];
		System.arraycopy(apduResponseHead, 10, response, 0, response.length);
		new StringBuilder("APDU Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("APDU Response length is: ").append(response.length);
		return response;
	}
	
	/**
	 * Acs exchange with length.
	 *
	 * @param pduLoad
	 *            the pdu load
	 * @return the byte[]
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	public final byte[] acsExchangeWithLength(final byte[] pduLoad) throws AldaRexException {
		// Unlike exchangeApdu, no header is added: pduLoad is written as given, so the caller
		// supplies the full CCID message.
		final int sendLen = pduLoad.length;
		byte[] bulkMessage = new byte[0];
		bulkMessage = Arrays.concatenate(bulkMessage, pduLoad);
		new StringBuilder("ACS CCID Request is: ").append(OctetString.getHexString(bulkMessage, "utf-8"));

		for (int offset = 0; offset < bulkMessage.length; offset += this.inEndpoint.getMaxPacketSize()) {
			final int bytesToSend = Math.min(this.inEndpoint.getMaxPacketSize(), bulkMessage.length - offset);
			final byte[] packetBuffer = Arrays.copyOfRange(bulkMessage, offset, offset + bytesToSend);
			CcidTransport.this.bulkWrite(packetBuffer);
		}

		// The reply is read, checked and stripped of its header just as in exchangeApdu.
		byte[] response = this.receiveResponse();
		new StringBuilder("CCID Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("CCID Response length is: ").append(response.length);
		// RDR_to_PC_DataBlock
		if (-128 != response[0]) {
			throw new AldaRexException("no data received");
		}
		final byte[] apduResponseHead = response;
		response = new byte[apduResponseHead.length - 10];
		System.arraycopy(apduResponseHead, 10, response, 0, response.length);
		new StringBuilder("APDU Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("APDU Response length is: ").append(response.length);
		return response;
	}

	/**
	 * Tpdu exchange.
	 *
	 * @param pduLoad
	 *            the pdu load
	 * @return the byte[]
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	public final byte[] tpduExchange(final byte[] pduLoad) throws AldaRexException {
		// Sends pduLoad followed by the XOR of all its bytes, and checks that the reply has type
		// -128. It then sends a second message holding only that checksum byte. The second reply
		// has its 10-byte header stripped and is returned without a type check.
		final int sendLen = pduLoad.length + 1;
		byte[] bulkMessage = new byte[0];
		bulkMessage = Arrays.concatenate(bulkMessage, pduLoad);
		// TPDU checksum
		byte checksum = 0;
		// XORs every payload byte. For example, {0x00, 0x40, 0x05} gives 0x45, and an empty
		// payload gives 0.
		for (int i = 0; i < pduLoad.length; i++) {
			checksum = (byte) (checksum ^ pduLoad[i]);
		}
		new StringBuilder("TPDU Checksum of the payload: ").append(OctetString.getHexString(new byte[] { checksum }, "utf-8"));
		bulkMessage = Arrays.concatenate(bulkMessage, new byte[] { checksum });
		new StringBuilder("TPDU Request is: ").append(OctetString.getHexString(bulkMessage, "utf-8"));
		for (int offset = 0; offset < bulkMessage.length; offset += this.inEndpoint.getMaxPacketSize()) {
			final int bytesToSend = Math.min(this.inEndpoint.getMaxPacketSize(), bulkMessage.length - offset);
			final byte[] packetBuffer = Arrays.copyOfRange(bulkMessage, offset, offset + bytesToSend);
			CcidTransport.this.bulkWrite(packetBuffer);
		}
		byte[] response = this.receiveResponse();
		new StringBuilder("TPDU Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("TPDU Response length is: ").append(response.length);
		// RDR_to_PC_DataBlock
		if (-128 != response[0]) {
			throw new AldaRexException("no data received");
		}
		// The checksum is computed again from the same pduLoad, so it equals the one already sent,
		// and it goes out as a one-byte message.
		byte[] request = null;
		request = new byte[] {};
		checksum = 0;
		for (int i = 0; i < pduLoad.length; i++) {
			checksum = (byte) (checksum ^ pduLoad[i]);
		}
		new StringBuilder("TPDU Checksum of the payload: ").append(OctetString.getHexString(new byte[] { checksum }, "utf-8"));
		request = Arrays.concatenate(request, new byte[] { checksum });
		for (int offset = 0; offset < request.length; offset += this.inEndpoint.getMaxPacketSize()) {
			final int bytesToSend = Math.min(this.inEndpoint.getMaxPacketSize(), request.length - offset);
			final byte[] packetBuffer = Arrays.copyOfRange(request, offset, offset + bytesToSend);
			CcidTransport.this.bulkWrite(packetBuffer);
		}
		// Time extensions are skipped here as well. The header is then cut off whatever the reply
		// type is.
		response = this.receiveResponse();
		new StringBuilder("TPDU Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("TPDU Response length is: ").append(response.length);
		final byte[] apduResponseHead = response;
		response = new byte[apduResponseHead.length - 10];
		System.arraycopy(apduResponseHead, 10, response, 0, response.length);
		new StringBuilder("APDU Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("APDU Response length is: ").append(response.length);
		return response;
	}

	/**
	 * Acs exchange.
	 *
	 * @param pduLoad
	 *            the pdu load
	 * @return the byte[]
	 * @throws AldaRexException
	 *             the ark signer exception
	 */
	public final byte[] acsExchange(final byte[] pduLoad) throws AldaRexException {
		// Writes pduLoad unchanged in max-packet chunks, then checks the reply's type and strips
		// its header, the same steps acsExchangeWithLength takes.
		byte[] bulkMessage = new byte[0];
		bulkMessage = Arrays.concatenate(bulkMessage, pduLoad);
		new StringBuilder("ACS CCID Request is: ").append(OctetString.getHexString(bulkMessage, "utf-8"));

		for (int offset = 0; offset < bulkMessage.length; offset += this.inEndpoint.getMaxPacketSize()) {
			final int bytesToSend = Math.min(this.inEndpoint.getMaxPacketSize(), bulkMessage.length - offset);
			final byte[] packetBuffer = Arrays.copyOfRange(bulkMessage, offset, offset + bytesToSend);
			CcidTransport.this.bulkWrite(packetBuffer);
		}

		byte[] response = this.receiveResponse();
		new StringBuilder("CCID Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("CCID Response length is: ").append(response.length);
		// RDR_to_PC_DataBlock
		if (-128 != response[0]) {
			throw new AldaRexException("no data received");
		}
		final byte[] apduResponseHead = response;
		response = new byte[apduResponseHead.length - 10];
		System.arraycopy(apduResponseHead, 10, response, 0, response.length);
		new StringBuilder("APDU Response is: ").append(OctetString.getHexString(response, "utf8"));
		new StringBuilder("APDU Response length is: ").append(response.length);
		return response;
	}

}
