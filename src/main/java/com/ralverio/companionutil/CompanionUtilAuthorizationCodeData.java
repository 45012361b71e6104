/*
 * Holds an authorization result: either an auth code or an error and detail-error pair, plus a
 * psnError that can only be set afterwards. The constructors and setters are package-private, so
 * only this package fills it, while callers elsewhere read it through the public getters.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class CompanionUtilAuthorizationCodeData implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 607148368211962425L;

	CompanionUtilAuthorizationCodeData() {
		mAuthCode = null;
		mError = 0;
		mDetailError = 0;
		psnError = 0;
	}

	CompanionUtilAuthorizationCodeData(String authCode) {
		mAuthCode = authCode;
		mError = 0;
		mDetailError = 0;
		psnError = 0;
	}

	/**
	 * Error form: the auth code stays null and psnError is 0 until setPsnError is called.
	 */
	CompanionUtilAuthorizationCodeData(int error, int detailError) {
		mAuthCode = null;
		mError = error;
		mDetailError = detailError;
		psnError = 0;
	}

	private String mAuthCode;
	private int mError;
	private int mDetailError;
	private int psnError;

	public String getAuthCode(){
		return mAuthCode;
	}

	public int getDetailError(){
		return mDetailError;
	}

	public int getError(){
		return mError;
	}

	int getPsnError() {
		return psnError;
	}

	void setAuthCode(String authCode) {
		mAuthCode = authCode;
	}

	void setDetailError(int detailError){
		mDetailError = detailError;
	}

	void setError(int error){
		mError = error;
	}

	void setPsnError(int error) {
		psnError = error;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("authCode[" + this.getAuthCode() + "],");
		buffer.append("error[" + this.getError() + "],");
		buffer.append("detailError[" + this.getDetailError() + "]");
		return buffer.toString();
	}
}
