/*
 * Carries a sign-in outcome as three ints (result, detail and server error code), all 0 by
 * default, and is Serializable so it can travel as an intent extra; the setters and getPsnError
 * are package-private.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class CompanionUtilSigninData implements Serializable {

    private static final long serialVersionUID = 1L;
    private int error = 0;
    private int detailError = 0;
    private int psnError = 0;

    public int getDetailError() {
        return detailError;
    }

    public int getError() {
        return error;
    }

    int getPsnError() {
        return psnError;
    }

    void setDetailError(int errorDetail) {
        this.detailError = errorDetail;
    }

    void setError(int signinState) {
        this.error = signinState;
    }

    void setPsnError(int psnError) {
        this.psnError = psnError;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("error[" + getError() + "],");
        sb.append("detailError[" + getDetailError() + "],");
        sb.append("psnError[" + getPsnError() + "]");
        return sb.toString();
    }
}
