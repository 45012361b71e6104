/*
 * Reads OAuth response fields from the fragment of a redirect URI, such as
 * "#access_token=abc&state=xyz". The constructor splits and decodes the fragment once into a
 * Bundle, and every accessor then reads that Bundle. get throws OAuthResponseParserException for a
 * missing key, opt returns a default, and the numeric getters parse strings and wrap
 * NumberFormatException.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuthUriFragmentParser implements OAuthResponseParser {

    /**
     * Holds decoded values keyed by parameter name, and is filled only by the constructors.
     */
    private final Bundle fragmentParams = new Bundle();

    public OAuthUriFragmentParser(final Uri redirectUri) {
        // The fragment is taken still encoded, so splitting on "&" and "=" happens before
        // decoding. A URI with no fragment gives null here and split then throws
        // NullPointerException; newParser avoids this by choosing this parser only for a non-empty
        // fragment.
        this.fragmentParams.putAll(parseFragment(redirectUri.getEncodedFragment()));
    }
    
    public OAuthUriFragmentParser(final String redirectUri) {
        this.fragmentParams.putAll(parseFragment(Uri.parse(redirectUri).getEncodedFragment()));
    }

    public boolean has(final String key) {
        return fragmentParams.containsKey(key);
    }

    public String get(final String key) throws OAuthResponseParserException {
        if (!fragmentParams.containsKey(key)) {
            throw new OAuthResponseParserException(key);
        }
        // A key with nothing after "=" returns "", unlike the query parser, which treats an empty
        // value as missing.
        return fragmentParams.getString(key);
    }

    public String opt(final String key, final String defaultValue) {
        // The default is returned only when the key is missing; an empty value comes back as "".
        return fragmentParams.getString(key, defaultValue);
    }

    @Override
    public boolean isError() {
        return has("error") || hasPdrErrorCode();
    }

    @Override
    public boolean hasErrorCode() {
        // Presence alone counts, so "error_code=abc" passes here and then fails in getErrorCode.
        return has("error_code");
    }

    @Override
    public int getErrorCode() throws OAuthResponseParserException {
        try {
            return Integer.parseInt(get("error_code"));
        } catch (NumberFormatException e) {
            throw new OAuthResponseParserException(e);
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
            throw new OAuthResponseParserException(e);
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
    public String getAccessToken() throws OAuthResponseParserException {
        return get("access_token");
    }

    @Override
    public String getState() throws OAuthResponseParserException {
       return get("state");
    }

    @Override
    public String getTokenType() throws OAuthResponseParserException {
        return get("token_type");
    }

    @Override
    public String getScope() throws OAuthResponseParserException {
        return get("scope");
    }

    @Override
    public int getExpiresIn() throws OAuthResponseParserException {
        try {
            return Integer.parseInt(get("expires_in"));
        } catch (NumberFormatException e) {
            throw new OAuthResponseParserException(e);
        }
    }

    @Override
    public String optIdToken(final String defaultValue) {
        return opt("id_token", defaultValue);
    }

    @Override
    public String optRefreshToken(final String defaultValue) {
        return opt("refresh_token", defaultValue);
    }

    private static Bundle parseFragment(final String fragment) {

        Bundle result = new Bundle();

        // Keys must be word characters, so a pair without "=" or with other key characters is
        // dropped. The value part is greedy: "a=b=c" gives key a and value "b=c". Each value is
        // decoded only after the split, so an encoded "&" or "=" stays inside it.
        String[] keypairs = fragment.split("&");

        Pattern pattern = Pattern.compile("^(\\w+)=(.*)$");

        for (String keypair : keypairs) {
            Matcher matcher = pattern.matcher(keypair);
            if (matcher.find()) {
                // A repeated key overwrites the earlier one, so "state=a&state=b" keeps b.
                result.putString(matcher.group(1), Uri.decode(matcher.group(2)));
            }
        }

        return result;
    }

}
