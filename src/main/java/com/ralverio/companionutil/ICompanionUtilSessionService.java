package com.ralverio.companionutil;

/**
 * The session service as its clients see it.
 */
public interface ICompanionUtilSessionService {
    void registerCallback(ICompanionUtilSessionServiceCallback callback);

    void unregisterCallback(ICompanionUtilSessionServiceCallback callback);

    /**
     * Commands: 5 close the console session, 20 sign in to the chosen console, 21 start list
     * discovery, 22 stop list discovery.
     */
    String[] serviceCommand(int command, Object param);

    CompanionUtilServerData getServerData();

    void setServerData(CompanionUtilServerData serverData);
}
