package com.obvario.smartcardio;

/**
 * The Bluetooth link is not connected, or dropped while waiting.
 */
public class NotConnectedException extends CommandException {

    public NotConnectedException(String message) {
        super(message);
    }
}
