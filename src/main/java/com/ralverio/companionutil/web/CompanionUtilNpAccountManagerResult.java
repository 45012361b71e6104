/*
 * Reads the result of an account manager request into plain fields and classifies it. parse
 * resolves the future: a cancelled request only sets the cancel flag, a null future or null bundle
 * throws IOException, and otherwise it reads error, reason and server-error values, adding the
 * token and account fields only when the boolean result is true. After parse, isFailed,
 * isCanceled, isServiceGone, isMaintenance and isUnResolvableFailed derive a verdict from those
 * fields, and toString logs them with tokens masked.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.util.Date;

/**
 * Result of an account manager request, parsed from the returned {@link Bundle}.
 */
public class CompanionUtilNpAccountManagerResult {
    private static final String TAG = CompanionUtilNpAccountManagerResult.class.getSimpleName();

    /**
     * The plain-word keys match the standard android.accounts.AccountManager bundle key names; the
     * short keys are used as they stand.
     */
    private static final String KEY_BOOLEAN_RESULT = "booleanResult";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    private static final String KEY_INTENT = "intent";
    private static final String KEY_REASON_CODE = "9qz";
    private static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";
    private static final String KEY_VERSA_ERROR_CODE = "Lqz";
    private static final String KEY_VERSA_ERROR = "RhP";
    private static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";
    private static final String KEY_ACCOUNT_DIGEST = "pl1";
    private static final String KEY_AUTHTOKEN = "authtoken";
    private static final String KEY_ID_TOKEN = "V4e";
    private static final String KEY_AUTH_ACCOUNT = "authAccount";
    private static final String KEY_AUTH_ACCOUNT_TYPE = "accountType";
    private static final String KEY_EXPIRATION_DATE = "SRQ";

    /**
     * This literal exceeds Integer.MAX_VALUE, so it is stored as a negative int, and it is
     * compared with the int read by getInt.
     */
    private static final int REASON_CODE_USER_CANCELED = 0x800F0001;
    private static final int ERROR_CODE_CANCELED = 4;
    private static final int VERSA_ERROR_CODE_CANCELED = 4170;

    /**
     * These defaults stay in place for any key that is absent and for every field when parse
     * returns early on cancellation.
     */
    private int mErrorCode = 0;
    private String mErrorMessage = "";
    private boolean mBooleanResult = false;
    private boolean mHasIntent = false;
    private int mReasonCode = 0;
    private int mVersaErrorHttpStatusCode = 0;
    private int mVersaErrorCode = 0;
    private String mVersaError = "";
    private String mVersaErrorDescription = "";
    private boolean mIsCanceled = false;
    private String mAccessToken = "";
    /**
     * Unlike the access token, a missing ID token stays null rather than an empty string.
     */
    private String mIdToken = null;
    private String mExpirationDate = "";
    private String mDigest = "";
    private String mAuthToken = null;
    private String mAuthAccount = null;
    private String mAuthAccountType = null;

    /**
     * Parse {@link Bundle} object with {@link CompanionUtilNpAccountManagerResult} object. When an invalid {@link
     * Bundle} is input, this method throws {@code IOException}.
     */
    public void parse(AccountManagerFuture<Bundle> future) throws AuthenticatorException, IOException {
        if (future == null) {
            throw new IOException("future is null");
        }

        // A cancelled future returns early, leaving all other fields at their defaults, so
        // isCanceled reports true while isFailed reports false.
        if (future.isCancelled()) {
            mIsCanceled = true;
            return;
        }

        Bundle bundle;
        try {
            // getResult blocks until the request finishes; AuthenticatorException and IOException
            // pass through to the caller, while OperationCanceledException is handled as a
            // cancellation.
            bundle = future.getResult();
        } catch (OperationCanceledException e) {
            mIsCanceled = true;
            return;
        }

        if (bundle == null) {
            throw new IOException("bundle is null");
        }

        CompanionUtilLogUtil.d(TAG, "input: " + bundle.keySet());

        if (bundle.containsKey(KEY_INTENT)) {
            mHasIntent = true;
        }
        mBooleanResult = bundle.getBoolean(KEY_BOOLEAN_RESULT, false);
        mErrorCode = bundle.getInt(KEY_ERROR_CODE, 0);
        mErrorMessage = bundle.getString(KEY_ERROR_MESSAGE, "");
        mReasonCode = bundle.getInt(KEY_REASON_CODE, 0);

        mVersaErrorHttpStatusCode = bundle.getInt(KEY_VERSA_ERROR_HTTP_STATUS_CODE, 0);
        // The default of -1 keeps an absent code from matching any of the code values tested in
        // isCanceled or isUnResolvableFailed.
        mVersaErrorCode = bundle.getInt(KEY_VERSA_ERROR_CODE, -1);
        mVersaError = bundle.getString(KEY_VERSA_ERROR, "");
        mVersaErrorDescription = bundle.getString(KEY_VERSA_ERROR_DESCRIPTION, "");

        // Token, expiry and account fields are read only on success; on failure they keep their
        // defaults.
        if (mBooleanResult) {
            // Both the access token and mAuthToken come from the same key; here, with no default
            // given, a missing key gives null.
            mAccessToken = bundle.getString(KEY_AUTHTOKEN);
            mIdToken = bundle.getString(KEY_ID_TOKEN, null);
            // getLong returns 0 when the key is absent, which lies in the past, so the expiry
            // becomes "3599".
            mExpirationDate = getExpiresIn(bundle.getLong(KEY_EXPIRATION_DATE));
            mDigest = bundle.getString(KEY_ACCOUNT_DIGEST, "");
            mAuthToken = bundle.getString(KEY_AUTHTOKEN, null);
            mAuthAccount = bundle.getString(KEY_AUTH_ACCOUNT, null);
            mAuthAccountType = bundle.getString(KEY_AUTH_ACCOUNT_TYPE, null);
        }

        CompanionUtilLogUtil.d(TAG, "output:" + toString());
    }

    /**
     * @return error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return error message
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * @return boolean result
     */
    public boolean getBooleanResult() {
        return mBooleanResult;
    }

    /**
     * @return if intent-key exists in {@link Bundle} then true
     */
    public boolean getHasIntent() {
        return mHasIntent;
    }

    /**
     * @return reason code
     */
    public int getReasonCode() {
        return mReasonCode;
    }

    /**
     * @return HTTP status code
     */
    public int getVersaErrorHttpStatusCode() {
        return mVersaErrorHttpStatusCode;
    }

    /**
     * @return versa error code
     */
    public int getVersaErrorCode() {
        return mVersaErrorCode;
    }

    /**
     * @return versa error
     */
    public String getVersaError() {
        return mVersaError;
    }

    /**
     * @return versa error description
     */
    public String getVersaErrorDescription() {
        return mVersaErrorDescription;
    }

    /**
     * @return if not canceled and false then true
     */
    public boolean isFailed() {
        boolean isFailed = false;

        if (!mBooleanResult) {
            // Is failed?
            if (!isCanceled()) {
                // Neither canceled nor succeeded => failed
                isFailed = true;
            }
        }

        return isFailed;
    }

    /**
     * @return true if canceled
     */
    public boolean isCanceled() {
        // Starts from the flag set by parse and also counts any of three codes as a cancellation,
        // so a completed request can still be reported as canceled.
        boolean isCanceled = mIsCanceled;

        if (mReasonCode == REASON_CODE_USER_CANCELED ||
                mErrorCode == ERROR_CODE_CANCELED ||
                mVersaErrorCode == VERSA_ERROR_CODE_CANCELED) {
            isCanceled = true;
        }

        return isCanceled;
    }

    /**
     * @return Whether a server returned http status code 410.
     */
    public boolean isServiceGone() {
        boolean isServiceGone = false;

        // Only the HTTP status read from the bundle is checked here; the boolean result is
        // ignored.
        if (mVersaErrorHttpStatusCode == 410){
            isServiceGone = true;
        }

        return isServiceGone;
    }

    /**
     * @return Whether a server returned http status code 503.
     */
    public boolean isMaintenance() {
        boolean isMaintenance = false;

        if (mVersaErrorHttpStatusCode == 503) {
            isMaintenance = true;
        }

        return isMaintenance;
    }

    /**
     * Check whether an error is unresolvable failed or not. You can
     * treat an error as unresolvable when this method returns true.
     * @return whether an error is unresolvable failed.
     */
    public boolean isUnResolvableFailed() {
        // Needs isFailed to be true, then matches the status and code pairs listed. Example:
        // status 400 with code 0x64 gives true, status 401 with code 0x64 gives false, and a
        // canceled result always gives false.
        boolean isUnResolvableFailed = false;

        if (isFailed()) {
            if (mVersaErrorHttpStatusCode == 400) {
                switch (mVersaErrorCode) {
                    //Unresolvable Error
                    case 0x14:
                    case 0x1B:
                    case 0x1C:
                    case 0x1D:
                    case 0x64:
                    case 0x67:
                    case 0x103F:
                    case 0x1042:
                    case 0x1045:
                    case 0x1050:
                        isUnResolvableFailed = true;
                        break;

                    default:
                        break;
                }
            } else if (mVersaErrorHttpStatusCode == 401) {
                if (mVersaErrorCode == 0x1047) {
                    isUnResolvableFailed = true;
                }
            }
        }

        return isUnResolvableFailed;
    }

    /**
     * Return received access token in OAuth2.0 authorization
     *
     * @return access token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Received ID token in OAuth2.0 authorization
     *
     * @return ID Token
     */
    public String getIdToken() {
        return mIdToken;
    }
    
    public String getAuthToken() {
    	return mAuthToken;
    }

    /**
     * @return seconds until expiration, as a string
     */
    public String getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * @return digest
     */
    public String getDigest() {
        return mDigest;
    }

    @Override
    public String toString() {
        // The token fields pass through maskSecret, so this log text never shows their values.
        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("mErrorCode[" + mErrorCode + "],");
        stringBuffer.append("mErrorMessage[" + mErrorMessage + "],");
        stringBuffer.append("mBooleanResult[" + mBooleanResult + "],");
        stringBuffer.append("mHasIntent[" + mHasIntent + "],");
        stringBuffer.append("mReasonCode[" + mReasonCode + "],");
        stringBuffer.append("mVersaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "],");
        stringBuffer.append("mVersaErrorCode[" + mVersaErrorCode + "],");
        stringBuffer.append("mVersaError[" + mVersaError + "],");
        stringBuffer.append("mVersaErrorDescription[" + mVersaErrorDescription + "]");
        stringBuffer.append("mIsCanceled[" + mIsCanceled + "]");
        stringBuffer.append("mAccessToken[" + maskSecret(mAccessToken) + "]");
        stringBuffer.append("mIdToken[" + maskSecret(mIdToken) + "]");
        stringBuffer.append("mAuthToken[" + maskSecret(mAuthToken) + "]");
        stringBuffer.append("mAuthAccount[" + mAuthAccount + "]");
        stringBuffer.append("mAuthAccountType[" + mAuthAccountType + "]");
        stringBuffer.append("mExpirationDate[" + mExpirationDate + "]");
        stringBuffer.append("mDigest[" + mDigest + "]");

        return stringBuffer.toString();
    }

    // Hides token values while still showing whether they are set.
    private static String maskSecret(String secret) {
        if (secret == null || secret.isEmpty()) {
            return secret;
        }
        return "***";
    }

    /**
     * Treats expirationDate as epoch milliseconds and returns whole seconds left as a string.
     * Example: an expiry 120500 ms after now gives "120". A value already in the past gives the
     * fixed "3599" instead of a negative number.
     */
    private String getExpiresIn(long expirationDate) {
        long currentDate = new Date().getTime();
        long expiresIn = 3599;
        if (expirationDate - currentDate >= 0) {
            expiresIn = (expirationDate - currentDate) / 1000;
        }
        return Long.toString(expiresIn);
    }
}
