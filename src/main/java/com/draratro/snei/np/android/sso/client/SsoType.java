package com.draratro.snei.np.android.sso.client;

/**
 * How a sign-in is carried out: in the web sign-in page, through the account app's account
 * manager, or, as the host sees it, through the account app's SSO service.
 */
public enum SsoType {
    WEB_BROWSER,
    ACCOUNT_MANAGER,
    SSO_SERVICE
}
