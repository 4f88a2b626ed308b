package com.obvario.smartcardio;

/**
 * The handshake with the reader key failed, or a frame could not be encrypted.
 */
public class AuthenticationException extends CommandException {

    public AuthenticationException(String message) {
        super(message);
    }
}
