package com.draratro.snei.np.android.sso.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Which account app the library trusts: its package and the SHA-1 fingerprints of the
 * certificates it may be signed with.
 */
public class SsoClientAttribute {
    public static final String DEFAULT_PACKAGE_NAME = "com.scee.psxandroid";

    public String getPackageName() {
        return DEFAULT_PACKAGE_NAME;
    }

    public Set<String> getSignatureFingerprintSet() {
        return new HashSet<String>();
    }
}
