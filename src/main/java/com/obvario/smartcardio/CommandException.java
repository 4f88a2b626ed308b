package com.obvario.smartcardio;

/**
 * A reader command or one of its Bluetooth steps failed. The subclasses tell why.
 */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }
}
