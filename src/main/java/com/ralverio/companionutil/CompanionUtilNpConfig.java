package com.ralverio.companionutil;

import android.content.Context;

/**
 * The library's settings: the network environment and the addresses of the servers and of the
 * console discovery. Each address is read from a system property of the same name, so a run
 * points them where it needs.
 */
public class CompanionUtilNpConfig {
    public static final String KEY_AUTH_URL = "companionutil.auth.url";
    public static final String KEY_ACCOUNT_URL = "companionutil.account.url";
    public static final String KEY_DISCOVERY_ADDRESS = "companionutil.discovery.address";
    public static final String KEY_DISCOVERY_PORT = "companionutil.discovery.port";

    private static final String[] NP_NAMES = { "np", "sp-int" };

    /**
     * @return the name of the network environment chosen by the initial info's server.
     */
    public String getNpName(Context context) {
        int server = CompanionUtilStoreInitialInfo.getInstance().getServer();
        return NP_NAMES[server == 1 ? 1 : 0];
    }

    public static String getAuthBaseUrl() {
        return System.getProperty(KEY_AUTH_URL, "http://localhost:8080/api/authz/v3/oauth");
    }

    public static String getAccountBaseUrl() {
        return System.getProperty(KEY_ACCOUNT_URL, "http://localhost:8080/api/account/v1");
    }

    static String getDiscoveryAddress() {
        return System.getProperty(KEY_DISCOVERY_ADDRESS, "255.255.255.255");
    }

    static int getDiscoveryPort() {
        return Integer.parseInt(System.getProperty(KEY_DISCOVERY_PORT, "987"));
    }
}
