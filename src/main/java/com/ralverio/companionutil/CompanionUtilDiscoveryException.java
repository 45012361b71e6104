package com.ralverio.companionutil;

/**
 * Exception carrying a discovery error code.
 */
public class CompanionUtilDiscoveryException extends RuntimeException {

    private static final long serialVersionUID = 4222532350328211595L;

    public static final int ERROR_ALREADY_RUNNING = 1;

    private int mError = 0;

    /**
     * Any int is stored unchecked; ERROR_ALREADY_RUNNING is the only named code.
     */
    public CompanionUtilDiscoveryException(String details, int error) {
        super(details);
        mError = error;
    }

    /**
     * Get error result.
     *
     * @return error reason
     */
    public int getError() {
        return mError;
    }
}
