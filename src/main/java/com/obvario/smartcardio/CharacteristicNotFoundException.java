package com.obvario.smartcardio;

/**
 * A service or characteristic the reader needs was not discovered.
 */
public class CharacteristicNotFoundException extends CommandException {

    public CharacteristicNotFoundException(String message) {
        super(message);
    }
}
