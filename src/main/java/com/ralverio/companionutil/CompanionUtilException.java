package com.ralverio.companionutil;

/**
 * Error raised by the companion library when a request cannot be carried out, for example while
 * the session service is not bound.
 */
public class CompanionUtilException extends RuntimeException {
    private static final long serialVersionUID = 3911734620719538106L;

    public CompanionUtilException(String details) {
        super(details);
    }
}
