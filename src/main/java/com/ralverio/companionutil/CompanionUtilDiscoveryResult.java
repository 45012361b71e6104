package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the result of a discovery.<br>
 * Contains a map of the servers found.<br>
 * key: guid, value: server data.
 */
public class CompanionUtilDiscoveryResult implements Serializable {
    private static final long serialVersionUID = -6873800447041876345L;

    public static final int REASON_NONE = 0;
    public static final int REASON_NO_WIFI = 1;

    private int error = 0;
    private int detailError = 0;
    private int reason = REASON_NONE;
    /**
     * Keyed by guid, so a server with an existing guid replaces the old entry, and a null guid
     * throws NullPointerException. Concurrent updates may run while getServerDataList copies the
     * map.
     */
    private final ConcurrentHashMap<String, CompanionUtilServerData> mServerDataMap = new ConcurrentHashMap<String, CompanionUtilServerData>();

    void addServer(CompanionUtilServerData data) {
        mServerDataMap.put(data.getGuid(), data);
    }

    /**
     * Same as addServer: a change for an unknown guid adds it.
     */
    void changeServer(CompanionUtilServerData  data) {
        mServerDataMap.put(data.getGuid(), data);
    }

    void deleteServer(CompanionUtilServerData  data) {
        // Removing an unknown guid does nothing.
        mServerDataMap.remove(data.getGuid());
    }

    /**
     * Get detailed error result.<br>
     *
     * @return error code
     */
    public int getDetailError() {
        return detailError;
    }

    /**
     * Get error result.<br>
     *
     * @return error code
     */
    public int getError() {
        return error;
    }

    /**
     * Get discovery reason.<br>
     *
     * @return REASON_NONE or REASON_NO_WIFI
     */
    public int getReason() {
        return reason;
    }

    /**
     * Get empty if not found.
     * Do not return null.
     *
     * @return list to contain {@link com.ralverio.companionutil.CompanionUtilServerData}
     */
    public List<CompanionUtilServerData> getServerDataList() {
        // Returns a new list in no defined order; changing it does not alter this result.
        return new ArrayList<CompanionUtilServerData>(mServerDataMap.values());
    }

    void setDetailError(int detailError) {
        this.detailError = detailError;
    }

    void setError(int error) {
        this.error = error;
    }

    void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // Leaves out reason and the servers.
        StringBuffer sb = new StringBuffer();
        sb.append("error[" + getError() + "],");
        sb.append("detailError[" + getDetailError() + "]");
        return sb.toString();
    }
}
