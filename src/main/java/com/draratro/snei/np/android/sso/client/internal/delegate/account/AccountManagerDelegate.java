/*
 * Decides whether account-manager single sign-on can be used, based on the installed NPAM APK, and
 * supplies the chain step for it. The constructor accepts only specs of type ACCOUNT_MANAGER.
 * isAvailable relies on checkNpamCapability, which returns false when the APK is missing or
 * unsuitable, throws when its capability is too low, and rethrows malformed-APK errors. createStep
 * hands chain control to a CapabilityCheckTask.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.content.Context;
import android.os.Build;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateChain;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateObserver;
import com.draratro.snei.np.android.sso.client.internal.util.NpamApkUtil;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

public final class AccountManagerDelegate
        extends SsoDelegate
{
    private static final String TAG = AccountManagerDelegate.class.getSimpleName();

    public AccountManagerDelegate(Context c, SsoSpec ssoSpec)
    {
        super(ssoSpec, null);
        // The type check runs after the superclass constructor, so a spec of any other SSO type
        // fails with IllegalArgumentException before the delegate can be used.
        if (ssoSpec.getSsoType() != SsoType.ACCOUNT_MANAGER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected String[] getRequiredPermissions(Context c)
    {
        // Only the accounts-read permission is declared as required for this delegate.
        return new String[] { "android.permission.GET_ACCOUNTS" };
    }

    @Override
    public boolean usesAccountManager()
    {
        return true;
    }

    @Override
    protected boolean isAvailable(Context c)
            throws MalformedApkException, InsufficientApkCapabilityException
    {
        return checkNpamCapability(c);
    }

    @Override
    protected DelegateChain createStep(Context c, List<SsoDelegate> delegates, int index, DelegateObserver observer)
    {
        // The chain list, this delegate's position and the observer are passed on unchanged to the
        // step.
        return new CapabilityCheckTask(c, delegates, index, observer);
    }

    private boolean checkNpamCapability(Context c)
            throws MalformedApkException, InsufficientApkCapabilityException
    {
        try {
            NpamApkUtil.NpamApkInfo apkInfo = NpamApkUtil.getNpamApkInfo(c);
            // A null APK info skips every check and ends in the final return false.
            if (apkInfo != null) {
                // Checks run in order: installation status, then protocol version, and only then
                // capability, so an APK failing the first two returns false instead of throwing.
                if (!NpamInstallationStatus.INSTALLED_3.equals(apkInfo.installationStatus)) {
                    NpLog.trace(TAG, "NPAM 3.x not installed. (status=%s)", apkInfo.installationStatus);
                } else if (apkInfo.protocolVersion != 3) {
                    NpLog.trace(TAG, "Protocol version mismatch. (required=%d, actual=%d)", 3, Integer.valueOf(apkInfo.protocolVersion));
                } else {
                    int requiredApkCapability = getSsoSpec().getCapabilityVersion();
                    // Example: a spec requiring capability 4 against an APK reporting 3 throws
                    // here; requiring 3 against 3 passes on to the SDK check.
                    if (requiredApkCapability > apkInfo.capabilityVersion) {
                        NpLog.trace(TAG, "Capability version is low. (required=%d, actual=%d)", requiredApkCapability, Integer.valueOf(apkInfo.capabilityVersion));
                        throw new InsufficientApkCapabilityException(apkInfo.packageName, SsoType.ACCOUNT_MANAGER);
                    }
                    // On API 23 and later the installed APK needs capability version 3 or higher.
                    if ((Build.VERSION.SDK_INT >= 23) && (apkInfo.capabilityVersion < 3)) {
                        NpLog.trace(TAG, "Capability version is low for the device. (required=%d, actual=%d, bottom=%d, sdk=%d)", requiredApkCapability, apkInfo.capabilityVersion, Integer.valueOf(3), Build.VERSION.SDK_INT);

                        // Example: a spec requiring 2 with an APK reporting 2 passes the first
                        // check but still throws on API 23.
                        throw new InsufficientApkCapabilityException(apkInfo.packageName, SsoType.ACCOUNT_MANAGER);
                    }
                    return true;
                }
            }
            return false;
        } catch (MalformedApkException e) {
            NpLog.w(TAG, "Malformed NPAM APK has been detected.", e);
            throw e;
        }
    }
}
