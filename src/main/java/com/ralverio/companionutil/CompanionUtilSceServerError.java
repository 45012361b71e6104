package com.ralverio.companionutil;

/**
 * Encodes server errors as 32-bit codes: high byte 0x82 for the account server and 0x80 for the
 * authorization server, the HTTP status in bits 14-23 and the server's JSON error code in the low
 * 14 bits.
 */
public class CompanionUtilSceServerError {
    private static final int SERVER_BASE = 0x82000000;
    private static final int AUTH_SERVER_BASE = 0x80000000;

    public static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int errorCode, int httpStatusCode) {
        return SERVER_BASE | ((httpStatusCode & 0x3ff) << 14) | (errorCode & 0x3fff);
    }

    public static int SCE_SERVER_ERROR_HTTP_STATUS_CODE(int httpStatusCode) {
        return SERVER_BASE | ((httpStatusCode & 0x3ff) << 14);
    }

    public static int SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(int errorCode, int httpStatusCode) {
        return AUTH_SERVER_BASE | ((httpStatusCode & 0x3ff) << 14) | (errorCode & 0x3fff);
    }
}
