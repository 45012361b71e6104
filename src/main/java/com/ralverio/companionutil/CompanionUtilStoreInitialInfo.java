/*
 * Holds one process-wide copy of the client id, client secret and server that set copies from a
 * CompanionUtilInitialInfo, plus a sign-in background flag. Every accessor is synchronized on the
 * single instance, so a read never sees a half-applied set.
 */
package com.ralverio.companionutil;

/**
 * Class for storing the initial info that CompanionUtilManager.setInitialInfo accepted.
 */
public class CompanionUtilStoreInitialInfo {

    private static CompanionUtilStoreInitialInfo instance = null;

    private String clientId = null;
    private String clientSecret = null;
    private int server = 0;
    private boolean signinBackground = false;

    private CompanionUtilStoreInitialInfo() {
    }

    /**
     * The instance is created lazily on first call, and the class lock makes concurrent first
     * callers share one instance.
     */
    public static synchronized CompanionUtilStoreInitialInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreInitialInfo();
        }
        return instance;
    }

    synchronized void set(CompanionUtilInitialInfo info) {
        this.clientId = info.getClientId();
        this.clientSecret = info.getClientSecret();
        this.server = info.getServer();
    }

    synchronized boolean isSet() {
        // Only the client id decides this: a set that stored a null id counts as unset even though
        // secret and server were copied.
        return clientId != null;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public synchronized String getClientSecret() {
        return clientSecret;
    }

    /**
     * Authorization runs for the same client that signs in.
     */
    public synchronized String getAuthorizationClientId() {
        return clientId;
    }

    public synchronized int getServer() {
        return server;
    }

    public synchronized void setSigninBackground(boolean background) {
        this.signinBackground = background;
    }
}
