package com.obvario.smartcardio;

/**
 * Raised by the ATR parser when an ATR is malformed.
 */
final class aq extends CommandException
{
    aq(String message)
    {
        super(message);
    }
}
