package com.obvario.smartcardio;

/**
 * No protocol is allowed by both the caller and the terminal or card.
 */
public class ProtocolMismatchException extends CommandException {

    public ProtocolMismatchException(String message) {
        super(message);
    }
}
