package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The answer to a request, read from its connection.
 */
public class NpHttpResponse {
    private final HttpURLConnection connection;
    private final int statusCode;
    private NpHttpEntity entity;

    NpHttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.statusCode = connection.getResponseCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getHeaderFieldDate(String name, long defaultValue) {
        return connection.getHeaderFieldDate(name, defaultValue);
    }

    /**
     * The body, read once and kept; a HEAD answer has an empty one.
     */
    public NpHttpEntity getEntity() throws IOException {
        if (entity == null) {
            entity = NpHttpUtils.createEntityFromConnection(connection);
        }
        return entity;
    }
}
