package com.ralverio.companionutil;

/**
 * Receives the exception that stopped an authorization request before it reached its callback.
 */
public interface CompanionUtilAuthorizeExceptionCallback {
    void callbackCall(Exception e);
}
