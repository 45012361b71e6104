/*
 * Sends one request at a time over HttpURLConnection. execute opens a connection from the
 * request's URL and method, applies timeouts and headers, writes the body if the request sends
 * one, and hands the response to the handler. The connection stays open while the handler reads
 * it, until the next execute or close disconnects it.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small HTTP client over HttpURLConnection.
 */
public class NpHttpClient {
    private final String userAgent;
    /**
     * Used for both the connect and the read timeout; it is 30 seconds unless set before execute.
     */
    private int timeoutMillis = 30 * 1000;
    private HttpURLConnection connection;

    private NpHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static NpHttpClient newInstance(String userAgent) {
        return new NpHttpClient(userAgent);
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public <T> T execute(NpHttpRequest request, NpHttpResponseHandler<T> handler) throws IOException {
        // Any previous connection is dropped first, so one client holds at most one connection.
        close();
        connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        // Redirects are not followed; a 3xx answer reaches the handler as it is.
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(request.doInput());
        connection.setRequestProperty("User-Agent", userAgent);
        // These are set after User-Agent, so a request header with that name replaces it.
        for (NpHttpHeader header : request.getHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        NpHttpEntity entity = request.getEntity();
        if (request.doOutput() && entity != null) {
            connection.setDoOutput(true);
            if (entity.getContentType() != null) {
                connection.setRequestProperty("Content-Type", entity.getContentType());
            }
            OutputStream out = connection.getOutputStream();
            try {
                entity.writeTo(out);
            } finally {
                out.close();
            }
        }
        return handler.handleResponse(new NpHttpResponse(connection));
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
