package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * {@code CompanionUtilRemoteOskData} holds an error code and a detail error
 * code.
 */
public class CompanionUtilRemoteOskData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both codes stay 0 until the package-private setters run. Code outside this package can only
	 * read them.
	 */
	private int error = 0;
	private int detailError = 0;

	/**
	 * Return detail error code.
	 * 
	 * @return detail error code
	 */
	public int getDetailError() {
		return detailError;
	}

	/**
	 * Return error code.
	 * 
	 * @return error code
	 */
	public int getError() {
		return error;
	}

	void setDetailError(int errorDetail) {
		this.detailError = errorDetail;
	}

	void setError(int error) {
		this.error = error;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("error[" + getError() + "],");
		s.append("detailError[" + getDetailError() + "]");
		return s.toString();
	}
}
