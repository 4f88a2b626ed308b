package com.quarivik.aldarex.exceptions;

/**
 * The cell phone number is not one the mobile operator accepts.
 */
public class InvalidCellPhoneNumberException extends AldaRexException {

    public InvalidCellPhoneNumberException(String message) {
        super(message);
    }
}
