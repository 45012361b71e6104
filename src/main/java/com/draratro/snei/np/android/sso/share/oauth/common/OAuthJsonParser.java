/*
 * Reads OAuth response fields from a JSON object. Required fields go through get, which wraps a
 * missing key or a wrongly typed value in OAuthResponseParserException. Optional fields go through
 * opt, which falls back to a default supplied by the caller. An error is detected by an "error"
 * key or an integer pdr_error_code, and the error-code checks test the value's runtime type
 * instead of parsing strings.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthJsonParser implements OAuthResponseParser {
    private final JSONObject json;

    public OAuthJsonParser(final JSONObject json) {
        this.json = json;
    }

    /**
     * Malformed JSON text is reported as OAuthResponseParserException rather than JSONException.
     */
    public OAuthJsonParser(final String jsonString) throws OAuthResponseParserException {
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new OAuthResponseParserException(e);
        }
    }

    public boolean has(final String key) {
        return this.json.has(key);
    }

    /**
     * A missing key, or a value that is not of the given type, is wrapped in
     * OAuthResponseParserException.
     */
    public <V> V get(final String key, final Class<V> type) throws OAuthResponseParserException {
        try {
            // A JSON null is held as JSONObject.NULL, so asking for a String there fails the cast
            // as well. Asking for Object.class accepts any present value.
            return type.cast(this.json.get(key));
        } catch (ClassCastException e) {
            throw new OAuthResponseParserException(e);
        } catch (JSONException e) {
            throw new OAuthResponseParserException(e);
        }
    }

    public <V> V opt(final String key, final V defaultValue, final Class<V> type) {
        try {
            // isNull is true both for a missing key and for a JSON null, and both give the
            // default. A present value of another type also gives the default, so {"id_token": 5}
            // returns defaultValue.
            return (this.json.isNull(key) ? defaultValue : type.cast(this.json.opt(key)));
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean isError() {
        return has("error") || hasPdrErrorCode();
    }
    
    @Override
    public boolean hasErrorCode() {
        if (!has("error_code")) {
            return false;
        }

        try {
            // Only a value parsed as an Integer counts: "error_code": 401 gives true, while
            // "error_code": "401" gives false.
            Object errorCode = get("error_code", Object.class);
            return errorCode instanceof Integer;
        } catch (OAuthResponseParserException e) {
            return false;
        }
    }

    @Override
    public int getErrorCode() throws OAuthResponseParserException {
        // Callers check hasErrorCode first, because a missing or non-integer value throws here.
        Integer errorCode = get("error_code", Integer.class);
        return errorCode.intValue();
    }

    @Override
    public boolean hasPdrErrorCode() {
        if (!has("pdr_error_code")) {
            return false;
        }

        try {
            Object errorCode = get("pdr_error_code", Object.class);
            return errorCode instanceof Integer;
        } catch (OAuthResponseParserException e) {
            return false;
        }
    }

    @Override
    public int getPdrErrorCode() throws OAuthResponseParserException {
        Integer errorCode = get("pdr_error_code", Integer.class);
        return errorCode.intValue();
    }

    @Override
    public String getError() throws OAuthResponseParserException {
        return get("error", String.class);
    }

    @Override
    public String optErrorDescription(final String defaultValue) {
        return opt("error_description", defaultValue, String.class);
    }

    @Override
    public String getCode() throws OAuthResponseParserException {
        return get("code", String.class);
    }

    @Override
    public String getState() throws OAuthResponseParserException {
        return get("state", String.class);
    }

    @Override
    public String getAccessToken() throws OAuthResponseParserException {
        return get("access_token", String.class);
    }

    @Override
    public String getTokenType() throws OAuthResponseParserException {
        return get("token_type", String.class);
    }

    @Override
    public String getScope() throws OAuthResponseParserException {
        return get("scope", String.class);
    }

    @Override
    public int getExpiresIn() throws OAuthResponseParserException {
        // A value written as a string, such as "3600", fails the Integer cast and throws.
        Integer expiresIn = get("expires_in", Integer.class);
        return expiresIn.intValue();
    }

    @Override
    public String optIdToken(final String defaultValue) {
        return opt("id_token", defaultValue, String.class);
    }

    @Override
    public String optRefreshToken(final String defaultValue) {
        return opt("refresh_token", defaultValue, String.class);
    }

}
