package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * A field of an OAuth response is missing or unreadable.
 */
public class OAuthResponseParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public OAuthResponseParserException() {
        super();
    }

    public OAuthResponseParserException(String key) {
        super(key);
    }

    public OAuthResponseParserException(Throwable cause) {
        super(cause);
    }
}
