/*
 * Field access to an OAuth answer, whether it is a redirect URI or a JSON body. The get methods
 * declare OAuthResponseParserException for a field they can't supply, while the opt methods return
 * the given default instead.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

/**
 * Reads the fields of an OAuth response, from JSON or from a redirect URI.
 */
public interface OAuthResponseParser {
    boolean isError();
    boolean hasErrorCode();
    int getErrorCode() throws OAuthResponseParserException;
    boolean hasPdrErrorCode();
    int getPdrErrorCode() throws OAuthResponseParserException;
    String getError() throws OAuthResponseParserException;
    String optErrorDescription(String defaultValue);
    String getCode() throws OAuthResponseParserException;
    String getState() throws OAuthResponseParserException;
    String getAccessToken() throws OAuthResponseParserException;
    String getTokenType() throws OAuthResponseParserException;
    String getScope() throws OAuthResponseParserException;
    int getExpiresIn() throws OAuthResponseParserException;
    /**
     * WebBrowserStep reads the id token through this with a null default and treats null as no
     * token.
     */
    String optIdToken(String defaultValue);
    String optRefreshToken(String defaultValue);
}
