package com.draratro.snei.np.android.sso.client;

/**
 * What a delegate is asked to provide: its SSO type and the lowest capability version of the
 * account app that it accepts.
 */
public class SsoSpec {
    private final SsoType ssoType;
    private final int capabilityVersion;

    public SsoSpec(SsoType ssoType, int capabilityVersion) {
        this.ssoType = ssoType;
        this.capabilityVersion = capabilityVersion;
    }

    public SsoType getSsoType() {
        return ssoType;
    }

    public int getCapabilityVersion() {
        return capabilityVersion;
    }
}
