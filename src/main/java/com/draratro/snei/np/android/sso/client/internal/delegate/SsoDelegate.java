package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.web.WebBrowserConfig;

import java.util.List;

/**
 * One way of signing in. The client tries its delegates in order and uses the first available.
 */
public abstract class SsoDelegate {
    private final SsoSpec ssoSpec;
    private final WebBrowserConfig config;

    protected SsoDelegate(SsoSpec ssoSpec, WebBrowserConfig config) {
        this.ssoSpec = ssoSpec;
        this.config = config;
    }

    public SsoSpec getSsoSpec() {
        return ssoSpec;
    }

    public WebBrowserConfig getConfig() {
        return config;
    }

    protected String[] getRequiredPermissions(Context c) {
        return new String[0];
    }

    public boolean usesAccountManager() {
        return false;
    }

    public boolean isSilentLoginSupported() {
        return true;
    }

    protected abstract boolean isAvailable(Context c)
            throws MalformedApkException, InsufficientApkCapabilityException;

    /**
     * @return the step that runs this delegate, as the index-th of delegates.
     */
    protected abstract DelegateChain createStep(Context c, List<SsoDelegate> delegates, int index,
            DelegateObserver observer);
}
