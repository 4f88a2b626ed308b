package com.quarivik.aldarex.exceptions;

/**
 * The mobile signature service provider did not sign the data.
 */
public class CannotSignOnMSSPException extends AldaRexException {
}
