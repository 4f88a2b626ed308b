package com.obvario.smartcardio;

/**
 * The reader answered a command with its error bit set. The error code is the first payload byte
 * of that reply, or -1 when the reply carried none.
 */
public class CardResponseException extends CommandException {

    private final int errorCode;

    public CardResponseException(int errorCode) {
        super("Reader reported error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
