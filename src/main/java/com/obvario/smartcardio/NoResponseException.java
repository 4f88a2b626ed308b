package com.obvario.smartcardio;

/**
 * The card gave no answer, for example an empty ATR at power on.
 */
public class NoResponseException extends CommandException {

    public NoResponseException(String message) {
        super(message);
    }
}
