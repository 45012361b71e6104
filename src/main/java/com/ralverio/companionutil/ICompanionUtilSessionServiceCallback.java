package com.ralverio.companionutil;

/**
 * Receives the session service's results: 0 sign-in result, 8 console socket closed, 9/10/11
 * console added/removed/changed, 20 the list screen should close.
 */
public interface ICompanionUtilSessionServiceCallback {
    void onResultReady(int commandType, Object result);
}
