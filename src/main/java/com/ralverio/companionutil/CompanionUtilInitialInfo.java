/*
 * Holds the client id, the client secret and the server choice. The setters are public for the
 * app, the getters are package-private for the library, and CompanionUtilManager.setInitialInfo
 * checks the values.
 */
package com.ralverio.companionutil;

/**
 * The client's credentials and the server environment, handed to CompanionUtilManager.setInitialInfo.
 */
public class CompanionUtilInitialInfo {
    private String mClientId;
    private String mClientSecret;
    /**
     * Stays 0 unless set; setInitialInfo accepts only 0 or 1.
     */
    private int mServer;

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public void setServer(int server) {
        mServer = server;
    }

    String getClientId() {
        return mClientId;
    }

    String getClientSecret() {
        return mClientSecret;
    }

    int getServer() {
        return mServer;
    }
}
