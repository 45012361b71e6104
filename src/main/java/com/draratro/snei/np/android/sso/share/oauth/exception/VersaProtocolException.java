/*
 * Carries an OAuth error answer that has no numeric code. It keeps the HTTP status together with
 * the error and description strings, and those two strings also form the exception message.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The authorization server answered with an OAuth error that carries no error code.
 */
public class VersaProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;
    private final String error;
    private final String errorDescription;

    /**
     * The message joins the error and the description with a colon, so "invalid_request" and
     * "missing id" give "invalid_request: missing id".
     */
    public VersaProtocolException(int httpStatusCode, String error, String errorDescription, int category) {
        super(error + ": " + errorDescription);
        this.httpStatusCode = httpStatusCode;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /**
     * Builds an exception that holds only a status: the error and description stay null, and the
     * message reads "null: null".
     */
    public VersaProtocolException(int httpStatusCode, int category) {
        this(httpStatusCode, null, null, category);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
