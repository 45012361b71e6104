/*
 * Collects OAuth request parameters as ordered name/value pairs and turns them into a url-encoded
 * form entity. Every append method adds one pair and returns the same builder for chaining. The
 * named helpers only fix the parameter name, so appendGrantType("authorization_code") adds
 * grant_type=authorization_code. build may be called at any point and more than once.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.util.Pair;

import com.draratro.snei.np.android.sso.share.net.http.entity.NpUrlEncodedFormEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class OAuthEntityBuilder {
    /**
     * Insertion order is kept and repeated names are not merged, so appending scope twice sends
     * scope twice.
     */
    private final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
    
    public OAuthEntityBuilder append(String key, String value) {
        // A null value is kept and is later sent as an empty value, "name=".
        this.params.add(new Pair<String, String>(key, value));
        return this;
    }

    public OAuthEntityBuilder appendAll(final Map<String, String> params) {
        // Pairs follow the map's iteration order, which for a HashMap is not the insertion order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            this.params.add(new Pair<String, String>(entry.getKey(), entry.getValue()));
        }
        return this;
    }

    public NpUrlEncodedFormEntity build(final String charset) throws UnsupportedEncodingException {
        // The pairs are encoded at once, so appends made after build do not change the returned
        // entity.
        return new NpUrlEncodedFormEntity(params, charset);
    }
    
    public OAuthEntityBuilder appendGrantType(final String grantType) {
        return append("grant_type", grantType);
    }
    
    public OAuthEntityBuilder appendClientId(final String clientId) {
        return append("client_id", clientId);
    }
    
    public OAuthEntityBuilder appendClientSecret(final String clientSecret) {
        return append("client_secret", clientSecret);
    }

    public OAuthEntityBuilder appendCode(final String code) {
        return append("code", code);
    }
    
    public OAuthEntityBuilder appendRefreshToken(final String refreshToken) {
        return append("refresh_token", refreshToken);
    }
    
    public OAuthEntityBuilder appendRedirectUri(final String redirectUri) {
        return append("redirect_uri", redirectUri);
    }
    
    public OAuthEntityBuilder appendState(final String state) {
        return append("state", state);
    }
    
    public OAuthEntityBuilder appendScope(final String scope) {
        return append("scope", scope);
    }

    public OAuthEntityBuilder appendResponseType(final String responseType) {
        return append("response_type", responseType);
    }

    public OAuthEntityBuilder appendUsername(final String username) {
        return append("username", username);
    }

    public OAuthEntityBuilder appendPassword(final String password) {
        return append("password", password);
    }

    public OAuthEntityBuilder appendServiceEntity(final String serviceEntity) {
        return append("service_entity", serviceEntity);
    }

}
