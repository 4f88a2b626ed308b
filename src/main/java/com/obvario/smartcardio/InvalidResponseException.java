package com.obvario.smartcardio;

/**
 * A reply or characteristic value has the wrong length or content.
 */
public class InvalidResponseException extends CommandException {

    public InvalidResponseException(String message) {
        super(message);
    }
}
