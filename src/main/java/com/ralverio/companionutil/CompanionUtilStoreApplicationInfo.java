package com.ralverio.companionutil;

/**
 * Class for storing what kind of application uses the library. The low four bits are 0 for the
 * system companion application and 1 for a game companion application.
 */
public class CompanionUtilStoreApplicationInfo {

    public static final int INFO_SYSTEM_COMPANION = 0;
    public static final int INFO_GAME_COMPANION = 1;

    private static CompanionUtilStoreApplicationInfo instance = null;

    private int info = INFO_GAME_COMPANION;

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

    public synchronized void setInfo(int info) {
        this.info = info;
    }
}
