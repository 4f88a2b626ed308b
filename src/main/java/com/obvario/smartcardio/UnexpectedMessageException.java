package com.obvario.smartcardio;

/**
 * Too many replies of another type arrived while waiting for a reply.
 */
public class UnexpectedMessageException extends CommandException {

    public UnexpectedMessageException(String message) {
        super(message);
    }
}
