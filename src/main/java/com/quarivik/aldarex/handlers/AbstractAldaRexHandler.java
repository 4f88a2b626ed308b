package com.quarivik.aldarex.handlers;

/**
 * Base of the handlers that turn a signing task into a signed document.
 */
public abstract class AbstractAldaRexHandler {
}
