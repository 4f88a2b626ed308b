package com.obvario.smartcardio;

/**
 * Raised by the ATR parser when an ATR is malformed.
 */
final class InvalidAtrException extends CommandException
{
    InvalidAtrException(String message)
    {
        super(message);
    }
}
