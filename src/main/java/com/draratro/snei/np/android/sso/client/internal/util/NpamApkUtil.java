/*
 * Looks up the package named by SsoClientConfiguration's attribute, asks for its meta-data and
 * signatures, and accepts it only if the SHA-1 fingerprint of one of its signatures is in the
 * attribute's fingerprint set. An accepted package must declare a protocol version in its
 * meta-data. That version picks INSTALLED_3 or INSTALLED_LEGACY, and both declared versions are
 * returned in an NpamApkInfo.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.share.util.ByteUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the account app named by the configured attribute and reads what it says of itself in
 * its manifest's meta-data.
 */
public class NpamApkUtil {
    private static final String TAG = NpamApkUtil.class.getSimpleName();

    public static final String META_PROTOCOL_VERSION = "com.draratro.snei.np.android.sso.protocol_version";
    public static final String META_CAPABILITY_VERSION = "com.draratro.snei.np.android.sso.capability_version";

    /**
     * Immutable snapshot of the accepted package: its name, the status derived from
     * protocolVersion, and both declared versions.
     */
    public static final class NpamApkInfo {
        public final String packageName;
        public final NpamInstallationStatus installationStatus;
        public final int protocolVersion;
        public final int capabilityVersion;

        NpamApkInfo(String packageName, NpamInstallationStatus installationStatus, int protocolVersion,
                int capabilityVersion) {
            this.packageName = packageName;
            this.installationStatus = installationStatus;
            this.protocolVersion = protocolVersion;
            this.capabilityVersion = capabilityVersion;
        }
    }

    /**
     * @return the app's info, or null when it is not installed or not signed with a trusted
     *         certificate.
     */
    @SuppressWarnings("deprecation")
    public static NpamApkInfo getNpamApkInfo(Context context) throws MalformedApkException {
        // Three outcomes: null when the package is missing or no signature matches,
        // MalformedApkException when it lacks the protocol meta-data, otherwise the info.
        SsoClientAttribute attribute = SsoClientConfiguration.getAttribute();
        String packageName = attribute.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            NpLog.trace(TAG, "Not installed. (package=%s)", packageName);
            return null;
        }
        if (!isTrusted(info.signatures, attribute.getSignatureFingerprintSet())) {
            NpLog.trace(TAG, "Untrusted signature. (package=%s)", packageName);
            return null;
        }
        Bundle meta = info.applicationInfo == null ? null : info.applicationInfo.metaData;
        // The protocol key must be present; the capability key is optional and defaults to 0.
        if (meta == null || !meta.containsKey(META_PROTOCOL_VERSION)) {
            throw new MalformedApkException(packageName);
        }
        // The -1 default applies only when the value is not an int, and it then counts as legacy.
        // Protocol 3 or higher gives INSTALLED_3, so 2 gives INSTALLED_LEGACY and 4 gives
        // INSTALLED_3.
        int protocol = meta.getInt(META_PROTOCOL_VERSION, -1);
        int capability = meta.getInt(META_CAPABILITY_VERSION, 0);
        NpamInstallationStatus status = protocol >= 3 ? NpamInstallationStatus.INSTALLED_3
                : NpamInstallationStatus.INSTALLED_LEGACY;
        return new NpamApkInfo(packageName, status, protocol, capability);
    }

    /**
     * A single matching signature is enough; null signatures, or a missing SHA-1 provider, give
     * false.
     */
    private static boolean isTrusted(Signature[] signatures, Set<String> fingerprints) {
        if (signatures == null) {
            return false;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (Signature signature : signatures) {
                // digest also resets the MessageDigest, so one instance serves every signature.
                // The hex is upper-cased in a fixed locale before the lookup, so the set's entries
                // are matched as upper-case hex.
                String fingerprint = ByteUtils.byteArrayToHexString(sha1.digest(signature.toByteArray()));
                if (fingerprints.contains(fingerprint.toUpperCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            NpLog.e(TAG, "SHA-1 is not available", e);
        }
        return false;
    }
}
