/*
 * Sets up sign-in through a web browser: the spec and a browser configuration built from the
 * helper go to the base delegate, specs of any other SSO type are rejected, silent login is
 * reported as unsupported, availability is true for every context, and each chain position gets a
 * WebBrowserStep.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.web;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateChain;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateObserver;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoHelper;

import java.util.List;

/**
 * The Web Browser SSO Delegate.
 */
public final class WebBrowserSsoDelegate extends SsoDelegate {
    public WebBrowserSsoDelegate(final Context context, final SsoSpec spec, final SsoHelper helper) {
        super(spec, new WebBrowserConfig(helper));
        // The check runs after super, so the base constructor has already received the spec; a
        // mismatched type throws IllegalArgumentException and no delegate is created.
        if(spec.getSsoType() != SsoType.WEB_BROWSER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    public boolean isSilentLoginSupported() {
        // Web Browser SSO does not support silent login.
        return false;
    }

    @Override
    protected boolean isAvailable(Context context) {
        return true; // is always available
    }

    @Override
    protected DelegateChain createStep(final Context context, final List<SsoDelegate> delegates, final int index,
            final DelegateObserver observer) {
        return new WebBrowserStep(context, delegates, index, observer);
    }

}
