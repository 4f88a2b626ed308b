package com.quarivik.aldarex.exceptions;

/**
 * The request could not be posted to the mobile signature service provider.
 */
public class CannotPostXMLRequestToMSSPException extends AldaRexException {
}
