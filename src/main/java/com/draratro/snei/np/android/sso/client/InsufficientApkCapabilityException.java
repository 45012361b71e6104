package com.draratro.snei.np.android.sso.client;

/**
 * The installed account app is too old for the requested SSO type.
 */
public class InsufficientApkCapabilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public InsufficientApkCapabilityException(String packageName, SsoType ssoType) {
        super("Insufficient capability of " + packageName + " for " + ssoType);
    }
}
