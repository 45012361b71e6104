package com.draratro.snei.np.android.sso.client;

/**
 * The account app's installation: an older app, or one of version 3.x.
 */
public enum NpamInstallationStatus {
    INSTALLED_LEGACY,
    INSTALLED_3
}
