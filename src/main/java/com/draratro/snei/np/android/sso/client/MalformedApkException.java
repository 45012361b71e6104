package com.draratro.snei.np.android.sso.client;

/**
 * The account app is installed but does not describe itself as the library expects.
 */
public class MalformedApkException extends Exception {
    private static final long serialVersionUID = 1L;

    public MalformedApkException(String packageName) {
        super("Malformed APK: " + packageName);
    }
}
