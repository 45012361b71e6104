package com.ralverio.companionutil;

/**
 * Raised when the initial info is missing or cannot be taken.
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
    private static final long serialVersionUID = -2290153367413853011L;

    public CompanionUtilInitialInfoException(String details) {
        super(details);
    }
}
