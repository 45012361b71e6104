package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The account web application answered with its own error code, possibly with a server error.
 */
public class AccountWebAppException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int pdrErrorCode;

    public AccountWebAppException(int pdrErrorCode) {
        super("pdr_error_code=" + pdrErrorCode);
        this.pdrErrorCode = pdrErrorCode;
    }

    public AccountWebAppException(int pdrErrorCode, VersaServerException cause) {
        super("pdr_error_code=" + pdrErrorCode, cause);
        this.pdrErrorCode = pdrErrorCode;
    }

    public int getPdrErrorCode() {
        return pdrErrorCode;
    }
}
