package com.ralverio.companionutil;

/**
 * Receives the exception that stopped a sign-in request before it reached its callback.
 */
public interface CompanionUtilSigninExceptionCallback {
    void callbackCall(Exception e);
}
