/*
 * Holds the page activity class, the authorization server's base URL and the redirect URI, and
 * builds the endpoint URLs by appending /token or /authorize to the base.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.app.Activity;
import android.net.Uri;

/**
 * What the web sign-in needs to know of its host: the page activity, the authorization server's
 * base URL and the redirect URI registered for the client.
 */
public class SsoHelper {
    private final Class<? extends Activity> browserActivity;
    private final String authBaseUrl;
    private final String redirectUri;

    public SsoHelper(Class<? extends Activity> browserActivity, String authBaseUrl, String redirectUri) {
        this.browserActivity = browserActivity;
        this.authBaseUrl = authBaseUrl;
        this.redirectUri = redirectUri;
    }

    public Class<? extends Activity> getBrowserActivity() {
        return browserActivity;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getTokenUrl() {
        return authBaseUrl + "/token";
    }

    /**
     * Appends client_id, response_type=code, redirect_uri, scope, state and a fixed
     * service_entity, in that order, to base/authorize, with Uri.Builder encoding each value;
     * prompt=login is added only when promptLogin is true.
     */
    public Uri buildAuthorizeUri(String clientId, String scope, String state, boolean promptLogin) {
        Uri.Builder builder = Uri.parse(authBaseUrl + "/authorize").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("state", state)
                .appendQueryParameter("service_entity", "urn:service-entity:psn");
        if (promptLogin) {
            builder.appendQueryParameter("prompt", "login");
        }
        return builder.build();
    }
}
