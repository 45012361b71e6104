/*
 * Holds a single attribute for the whole process, replaced by a default when set to null so
 * getAttribute never returns null. Both accessors lock the class.
 */
package com.draratro.snei.np.android.sso.client;

/**
 * The process-wide configuration of the sign-in library.
 */
public class SsoClientConfiguration {
    private static SsoClientAttribute attribute = new SsoClientAttribute();

    public static synchronized void setAttribute(SsoClientAttribute newAttribute) {
        attribute = newAttribute == null ? new SsoClientAttribute() : newAttribute;
    }

    public static synchronized SsoClientAttribute getAttribute() {
        return attribute;
    }
}
