package com.quarivik.aldarex.exceptions;

/**
 * The PIN of the card is blocked.
 */
public class CardReaderIsLockedException extends AldaRexException {

    public CardReaderIsLockedException(String message) {
        super(message);
    }
}
