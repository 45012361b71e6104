package com.ralverio.companionutil;

/**
 * The status codes returned by CompanionUtilManager class and CompanionUtilManagerOnCallbackListener class.<br>
 */
public class CompanionUtilResult {
	/**
	 * The detail error will except of the API specification. In this case, the information is faint for support.
	 */
	public static final int ERROR_UNKNOWN = 100;

	/**
	 * The detail error will except of the API specification. In the case of discovery request is sent, the seconds of discovery timeout is exceeded.
	 */
	static final int RETRY_DISCOVERY = 101;

	/**
	 * The operation has canceled.
	 */
	public static final int RESULT_CANCELED = 0;

	/**
	 * The operation has executed.
	 */
	public static final int RESULT_OK = -1;

	/**
	 * An error has occurred during bind operation.
	 */
	public static final int ERROR_BIND_FAILED = 2;

	/**
	 * An error has occurred during session progress.
	 */
	public static final int ERROR_SESSION_FAILED = 3;

	/**
	 * If there is no bind operation has done, will return this code.
	 */
	public static final int ERROR_NOT_BIND = 4;

	/**
	 * If there is invalid parameter, will return this code.
	 */
	public static final int ERROR_INVALID_PARAM = 5;

	/**
	 * If there is no permission, will return this code.
	 */
	public static final int ERROR_PERMISSION_NOT_GRANTED = 6;

	/**
	 * If there is no input of user account information, will return this code.
	 */
	public static final int ERROR_ACCOUNT_INFO_INPUT_NEEDED = 7;

	/**
	 * These codes already carry the 0x80f8 prefix written out, so convertErrorCode leaves them
	 * unchanged.
	 */
	static final int ERROR_DETAIL_AUTHORIZE_GENERIC = 0x80f80c01;
	static final int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC = 0x80f80a01;
	static final int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC = 0x80f80b01;

	static final int ERROR_DETAIL_NONE = 0;
	/**
	 * Shared high part of every detail code below. Each code is the mask ORed with a low value,
	 * for example 0x80f80000 | 0x0001 = 0x80f80001 for BUSY. The sign bit is set, so these ints
	 * are negative.
	 */
	static final int ERROR_DETAIL_MASK = 0x80f80000;
	static final int ERROR_DETAIL_DOWNLOADING = (ERROR_DETAIL_MASK | 0x000d);
	static final int ERROR_DETAIL_BUSY = (ERROR_DETAIL_MASK | 0x0001);
	static final int ERROR_DETAIL_CLIENT_MUST_UPDATE = (ERROR_DETAIL_MASK | 0x0002);
	static final int ERROR_DETAIL_SERVER_OBSOLETE = (ERROR_DETAIL_MASK | 0x0003);
	static final int ERROR_DETAIL_NO_MEMORY = (ERROR_DETAIL_MASK | 0x0005);
	static final int ERROR_DETAIL_AUTH_FAILURE = (ERROR_DETAIL_MASK | 0x0006);
	static final int ERROR_DETAIL_MAX_USER = (ERROR_DETAIL_MASK | 0x0007);
	static final int ERROR_DETAIL_INVALID_PARAMETER = (ERROR_DETAIL_MASK | 0x000e);
	static final int ERROR_DETAIL_BOOTING = (ERROR_DETAIL_MASK | 0x0010);
	static final int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE = (ERROR_DETAIL_MASK | 0x0012);
	static final int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER = (ERROR_DETAIL_MASK | 0x0013);
	static final int ERROR_DETAIL_NO_LOCAL_ACCOUNT = (ERROR_DETAIL_MASK | 0x0015);
	static final int ERROR_DETAIL_PIN_IS_NEEDED = (ERROR_DETAIL_MASK | 0x0014);
	static final int ERROR_DETAIL_PASSCODE_IS_NEEDED = (ERROR_DETAIL_MASK | 0x0016);
	static final int ERROR_DETAIL_PIN_IS_UNMATCHED = (ERROR_DETAIL_MASK | 0x0017);
	static final int ERROR_DETAIL_PASSCODE_IS_UNMATCHED = (ERROR_DETAIL_MASK | 0x0018);
	static final int ERROR_DETAIL_ALREADY_LOGGED_OUT = (ERROR_DETAIL_MASK | 0x001b);
	static final int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICES = (ERROR_DETAIL_MASK | 0x001a);

	static final int ERROR_DETAIL_NO_SUCH_GAME = (ERROR_DETAIL_MASK | 0x000c);
	static final int ERROR_DETAIL_NOT_AUTHENTICATED = (ERROR_DETAIL_MASK | 0x000b);
	static final int ERROR_DETAIL_NO_NETWORK = (ERROR_DETAIL_MASK | 0x0801);
	static final int ERROR_DETAIL_NO_CLIENT = (ERROR_DETAIL_MASK | 0x000f);

	static final int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP = (ERROR_DETAIL_MASK | 0x0011);
	static final int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP = (ERROR_DETAIL_MASK | 0x0008);
	static final int ERROR_DETAIL_PROHIBITED = (ERROR_DETAIL_MASK | 0x0009);

	static final int ERROR_DETAIL_INTERNAL_ERROR = (ERROR_DETAIL_MASK | 0x0901);
	static final int ERROR_DETAIL_NO_RESPONSE = (ERROR_DETAIL_MASK | 0x0802);
	static final int ERROR_DETAIL_NETWORK_DISCONNECTED = (ERROR_DETAIL_MASK | 0x0803);

	static final int ERROR_DETAIL_LOGIN_MGR_BUSY = (ERROR_DETAIL_MASK | 0x001e);

	/**
	 * Adds the shared 0x80f8 prefix to codes whose top four bits are all zero, for example 0x0006
	 * becomes 0x80f80006 (ERROR_DETAIL_AUTH_FAILURE). Codes with any of those bits set, such as
	 * 0x80f80c01, pass through unchanged. Zero becomes 0x80f80000, not ERROR_DETAIL_NONE. Low bits
	 * above 16 are ORed into the prefix rather than replaced.
	 */
	static int convertErrorCode(int errorDetail) {
		if (0 == (errorDetail & 0xf0000000)) {
			errorDetail = ((errorDetail & 0x0fffffff) | CompanionUtilResult.ERROR_DETAIL_MASK);
		}
		return errorDetail;
	}
}
