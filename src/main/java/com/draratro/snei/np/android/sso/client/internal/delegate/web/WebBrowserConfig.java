/*
 * Carries one SsoHelper, fixed at construction, for the web sign-in step to read through
 * getHelper.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.web;

import com.draratro.snei.np.android.sso.client.internal.util.SsoHelper;

/**
 * The web-browser delegate's configuration.
 */
public class WebBrowserConfig {
    private final SsoHelper helper;

    public WebBrowserConfig(SsoHelper helper) {
        this.helper = helper;
    }

    public SsoHelper getHelper() {
        return helper;
    }
}
