/*
 * Reads OAuth response fields from the query string of a redirect URI, such as
 * "?code=abc&state=xyz". The Uri is kept as given, and every lookup queries it again through has,
 * get and opt. Unlike the fragment parser, get and opt treat an empty value as absent. Conversion
 * failures raise OAuthResponseParserException with no cause attached.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

public class OAuthUriQueryParser implements OAuthResponseParser {

    private final Uri uri;
    
    public OAuthUriQueryParser(final Uri redirectUri) {
        this.uri = redirectUri;
    }
    
    public OAuthUriQueryParser(final String redirectUri) {
        this.uri = Uri.parse(redirectUri);
    }
    
    @Override
    public boolean hasErrorCode() {
        // Presence alone counts, so "error_code=" passes here, but getErrorCode then throws
        // because get rejects the empty value.
        return has("error_code");
    }

    @Override
    public boolean isError() {
        return has("error") || hasPdrErrorCode();
    }

    @Override
    public int getErrorCode() throws OAuthResponseParserException {
        try {
            return Integer.parseInt(get("error_code"));
        } catch (NumberFormatException e) {
            throw new OAuthResponseParserException();
        }
    }

    @Override
    public boolean hasPdrErrorCode() {
        return has("pdr_error_code");
    }

    @Override
    public int getPdrErrorCode() throws OAuthResponseParserException {
        try {
            return Integer.parseInt(get("pdr_error_code"));
        } catch (NumberFormatException e) {
            throw new OAuthResponseParserException();
        }
    }
    
    @Override
    public String getError() throws OAuthResponseParserException {
        return get("error");
    }

    @Override
    public String optErrorDescription(final String defaultValue) {
        return opt("error_description", defaultValue);
    }

    @Override
    public String getCode() throws OAuthResponseParserException {
        return get("code");
    }

    @Override
    public String getState() throws OAuthResponseParserException {
        return get("state");
    }

    @Override
    public String getAccessToken() throws OAuthResponseParserException {
        return get("access_token");
    }

    @Override
    public String getTokenType() throws OAuthResponseParserException {
        return get("token_type");
    }

    @Override
    public int getExpiresIn() throws OAuthResponseParserException {
        try {
            return Integer.parseInt(get("expires_in"));
        } catch (NumberFormatException e) {
            throw new OAuthResponseParserException();
        }
    }

    @Override
    public String getScope() throws OAuthResponseParserException {
        return get("scope");
    }

    @Override
    public String optIdToken(final String defaultValue) {
        return opt("id_token", defaultValue);
    }

    @Override
    public String optRefreshToken(final String defaultValue) {
        return opt("refresh_token", defaultValue);
    }

    public boolean has(final String key) {
        // Only names are checked, so "?error" with no "=" also counts as present.
        return uri.getQueryParameterNames().contains(key);
    }
    
    public String get(final String key) throws OAuthResponseParserException {
        if (has(key)) {
            // For a repeated key this is the first value, already decoded.
            String value = uri.getQueryParameter(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        // Reached both for a missing key and for an empty value, so "?code=" throws for code just
        // as "?state=x" does.
        throw new OAuthResponseParserException();
    }
    
    public String opt(final String key, final String defaultValue) {
        if (has(key)) {
            String value = uri.getQueryParameter(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        // An empty value, such as in "?refresh_token=", also yields the default.
        return defaultValue;
    }

}
