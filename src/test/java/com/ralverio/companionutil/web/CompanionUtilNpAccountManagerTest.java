/*
 * Checks that CompanionUtilNpAccountManager turns account broadcasts from the account app into
 * callback events, filtering them by SSO type and by sender package. It also checks that
 * setConfigAttribute picks the account app by environment number. Before each test, the SSO client
 * configuration is given ACCOUNT_APP with a single signature fingerprint. The package manager then
 * gets that app installed with the matching certificate and with protocol and capability version 3
 * in its metadata. Events are fed through broadcast, which idles the main looper so the receivers
 * run before the assertions.
 */
package com.ralverio.companionutil.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.internal.util.NpamApkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Account events through CompanionUtilNpAccountManager. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilNpAccountManagerTest {
    private static final String ACCOUNT_APP = "com.ralverio.systemcompanionappsample";
    private static final String ACTION_REMOVED = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED";

    /**
     * The callback records event types in arrival order and ignores the data argument.
     */
    private final List<CompanionUtilNpAccountManager.EventType> events = new ArrayList<CompanionUtilNpAccountManager.EventType>();
    private Application app;

    /** Installs a trusted account app of protocol 3, as the SSO service would be on a device. */
    @Before
    public void installAccountApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        final byte[] certificate = "test certificate".getBytes("UTF-8");
        StringBuilder fingerprint = new StringBuilder();
        // The fingerprint is the SHA-1 of the certificate bytes as uppercase two-digit hex with no
        // separators, the same bytes as the Signature installed below.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            fingerprint.append(String.format(Locale.ENGLISH, "%02X", b));
        }
        final String trusted = fingerprint.toString();
        SsoClientConfiguration.setAttribute(new SsoClientAttribute() {
            @Override
            public String getPackageName() {
                return ACCOUNT_APP;
            }

            @Override
            public Set<String> getSignatureFingerprintSet() {
                return Collections.singleton(trusted);
            }
        });
        PackageInfo info = new PackageInfo();
        info.packageName = ACCOUNT_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ACCOUNT_APP;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt(NpamApkUtil.META_PROTOCOL_VERSION, 3);
        info.applicationInfo.metaData.putInt(NpamApkUtil.META_CAPABILITY_VERSION, 3);
        info.signatures = new Signature[] { new Signature(certificate) };
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // The sender is named in the "packageName" extra; broadcastsOfAnotherAppAreIgnored puts a
        // different name there and expects no event.
        intent.putExtra("packageName", ACCOUNT_APP);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountEventsReachTheCallbackUnderTheSsoService() {
        CompanionUtilNpAccountManager manager = new CompanionUtilNpAccountManager(app, (type, data) -> events.add(type));
        manager.initialize(CompanionUtilNpAccountManager.USE_SSO_TYPE_SSO_SERVICE);
        // Under the SSO service type, removal and then sign-out both reach the callback, in that
        // order.
        broadcast(ACTION_REMOVED);
        assertEquals(Collections.singletonList(CompanionUtilNpAccountManager.EventType.ACCOUNT_REMOVED), events);

        broadcast(SsoClientManager.ACTION_SIGNED_OUT);
        assertEquals(CompanionUtilNpAccountManager.EventType.ACCOUNT_SIGNED_OUT, events.get(1));

        // After switching to the web browser type, removal is no longer delivered, but instance
        // invalidation still is.
        manager.changeSsoType(CompanionUtilNpAccountManager.USE_SSO_TYPE_WEB_BROWSER);
        events.clear();
        broadcast(ACTION_REMOVED);
        assertTrue(events.isEmpty());

        broadcast(SsoClientManager.ACTION_INSTANCE_INVALIDATED);
        assertEquals(Collections.singletonList(CompanionUtilNpAccountManager.EventType.INSTANCE_INVALIDATED), events);
        manager.terminate();
    }

    @Test
    public void broadcastsOfAnotherAppAreIgnored() {
        CompanionUtilNpAccountManager manager = new CompanionUtilNpAccountManager(app, (type, data) -> events.add(type));
        manager.initialize(CompanionUtilNpAccountManager.USE_SSO_TYPE_SSO_SERVICE);
        Intent intent = new Intent(ACTION_REMOVED);
        intent.putExtra("packageName", "com.example.other");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        manager.terminate();
    }

    @Test
    public void configAttributeMapsTheEnvironmentToTheAccountApp() {
        // Environment 1 maps to ACCOUNT_APP and 0 to a different package; each call replaces the
        // attribute set in installAccountApp.
        CompanionUtilNpAccountManager.setConfigAttribute(app, 1);
        assertEquals(ACCOUNT_APP, SsoClientConfiguration.getAttribute().getPackageName());
        CompanionUtilNpAccountManager.setConfigAttribute(app, 0);
        assertEquals("com.scee.psxandroid", SsoClientConfiguration.getAttribute().getPackageName());
    }
}
