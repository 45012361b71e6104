package com.ralverio.companionutil;

/**
 * Receives the result of a command that the manager runs on the caller's behalf.
 */
public interface ICompanionUtilManagerOnCallbackListener {
    void onCallback(int result);
}
