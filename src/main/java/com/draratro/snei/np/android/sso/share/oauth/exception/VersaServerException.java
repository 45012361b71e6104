/*
 * Carries an OAuth error answer that includes a numeric error code. It keeps the HTTP status, the
 * code and both strings so a caller can inspect them after catching it.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The authorization server answered with an error code.
 */
public class VersaServerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;
    private final int errorCode;
    private final String error;
    private final String errorDescription;

    /**
     * The code goes in brackets after the error, so error "invalid_request", code 20 and
     * description "bad id" give "invalid_request (20): bad id". Null strings print as "null".
     */
    public VersaServerException(int httpStatusCode, int errorCode, String error, String errorDescription) {
        super(error + " (" + errorCode + "): " + errorDescription);
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
