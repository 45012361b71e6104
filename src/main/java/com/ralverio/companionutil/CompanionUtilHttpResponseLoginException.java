package com.ralverio.companionutil;

/**
 * An HTTP error answer that says the access token is no longer accepted (401).
 */
public class CompanionUtilHttpResponseLoginException extends CompanionUtilHttpResponseException {
    private static final long serialVersionUID = -4505519811384262113L;

    public CompanionUtilHttpResponseLoginException(int statusCode, int errorCode, String message) {
        super(statusCode, errorCode, message);
    }
}
