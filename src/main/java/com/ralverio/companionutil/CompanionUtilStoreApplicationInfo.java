package com.ralverio.companionutil;

/**
 * Class for storing what kind of application uses the library. The low four bits are 0 for the
 * system companion application and 1 for a game companion application.
 */
public class CompanionUtilStoreApplicationInfo {

    private static CompanionUtilStoreApplicationInfo instance = null;

    private int info = 1;

    private CompanionUtilStoreApplicationInfo() {
    }

    public static synchronized CompanionUtilStoreApplicationInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreApplicationInfo();
        }
        return instance;
    }

    public synchronized int getInfo() {
        return info;
    }
}
