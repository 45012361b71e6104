package com.ralverio.companionutil;

/**
 * The console's answer to a sign-in request: its result code (0 signed in, 22 passcode needed,
 * 23 PIN wrong, 24 passcode wrong, ...) and the console's session id.
 */
public class CompanionUtilPacketLoginResult {
    private final int mResult;
    private final int mSessionId;

    CompanionUtilPacketLoginResult(int result, int sessionId) {
        mResult = result;
        mSessionId = sessionId;
    }

    public int getResult() {
        return mResult;
    }

    int getSessionId() {
        return mSessionId;
    }
}
