package com.ralverio.companionutil;

import java.io.IOException;

/**
 * Exception class for Exception of WebAPI. 
 */
public class CompanionUtilWebApiException extends IOException {

	private static final long serialVersionUID = 6467702714038797399L;

	/** Invalid HTTP status code error. */
    public static final int ERROR_INVALID_HTTP_STATUS_CODE = 0x82FFFFFF;

	/**
	 * Marks that no server error code exists. The status-only constructors set it.
	 */
	private static final int ERROR_INVALID_CODE = -1;

	/**
	 * SCE Error.
	 */
	private int mSceError = 0;

	/**
	 * HTTP status code from server in the case that an intermediate server exists.
	 */
	private int mServerStatusCode = 0;

	/**
	 * Error code from server.
	 */
	private int mServerErrorCode = 0;

	/**
	 * Error message from server.
	 */
	private String mServerMessage = null;

	/**
	 * JSON response data of HTTP response.
	 */
	private String mOption = null;

	/**
	 * Constructor.
	 * 
	 * @param detailMessage
	 *            Details message.
	 * @param httpStatusCode
	 *            HTTP status code.
	 */
	public CompanionUtilWebApiException(final String detailMessage, final int httpStatusCode) {
		super(detailMessage);
		mServerStatusCode = httpStatusCode;
		mServerErrorCode = ERROR_INVALID_CODE;
		mServerMessage = null;
		mOption = null;
		// Without a server error code, the error is derived from the HTTP status only.
		setError(httpStatusCode);
	}

	public CompanionUtilWebApiException(final String detailMessage, final int httpStatusCode, final int serverErrorCode, final String serverMessage, final String option) {
		super(detailMessage);
		mServerStatusCode = httpStatusCode;
		mServerErrorCode = serverErrorCode;
		mServerMessage = serverMessage;
		mOption = option;
		// Here the error comes from both the server JSON code and the HTTP status, not from the
		// status alone.
		mSceError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(serverErrorCode, httpStatusCode);
	}

	/**
	 * Constructor for the case that an intermediate server exists.
	 * 
	 * @param detailMessage
	 *            Details message.
	 * @param httpStatusCode
	 *            HTTP status code.
	 * @param option
	 *            JSON response data of HTTP response.
	 */
	public CompanionUtilWebApiException(final String detailMessage, final int httpStatusCode, final String option) {
		super(detailMessage);
		mServerStatusCode = httpStatusCode;
		mServerErrorCode = ERROR_INVALID_CODE;
		mServerMessage = null;
		mOption = option;
		// Same derivation as the two-argument constructor, but keeps the response JSON.
		setError(httpStatusCode);
	}

	private void setServerError(final int httpStatusCode, final int serverErrorCode) {
		mSceError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(serverErrorCode, httpStatusCode);
	}

	private void setError(final int httpStatusCode) {
		mSceError = CompanionUtilSceServerError.SCE_SERVER_ERROR_HTTP_STATUS_CODE(httpStatusCode);
	}

	/**
	 * @return SCE Error.
	 */
	public int getError() {
		return mSceError;
	}

	/**
	 * @return JSON response data of HTTP response.
	 */
	public String getOption() {
		// Null when built by the two-argument constructor.
		return this.mOption;
	}

	/**
	 * @return Error code from server.
	 */
	int getServerErrorCode() {
		// Returns -1 for exceptions built from a status code without a server error code.
		return mServerErrorCode;
	}

	/**
	 * @return Error message from server.
	 */
	String getServerMessage() {
		// Null unless the five-argument constructor supplied a message.
		return mServerMessage;
	}

	/**
	 * @return HTTP status code from server in the case that an intermediate server exists.
	 */
	int getServerStatusCode() {
		return mServerStatusCode;
	}
}
