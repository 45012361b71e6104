package com.ralverio.companionutil;

import java.io.IOException;

/**
 * An HTTP error answer of the account server, with its status and the server's error code.
 */
public class CompanionUtilHttpResponseException extends IOException {
    private static final long serialVersionUID = 6160379573236394937L;

    private final int mStatusCode;
    private final int mErrorCode;

    public CompanionUtilHttpResponseException(int statusCode, int errorCode, String message) {
        super(message);
        mStatusCode = statusCode;
        mErrorCode = errorCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
