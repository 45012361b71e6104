package com.draratro.snei.np.android.sso.share.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A request of NpHttpClient; the method classes say which method it is and whether it sends a
 * body.
 */
public abstract class NpHttpRequest {
    private final String url;
    private final List<NpHttpHeader> headers = new ArrayList<NpHttpHeader>();
    private NpHttpEntity entity;

    public NpHttpRequest(String url) {
        this.url = url;
    }

    protected abstract boolean doInput();

    protected abstract boolean doOutput();

    protected abstract String getMethod();

    public String getUrl() {
        return url;
    }

    public void addHeader(NpHttpHeader header) {
        headers.add(header);
    }

    public List<NpHttpHeader> getHeaders() {
        return headers;
    }

    public void setEntity(NpHttpEntity entity) {
        this.entity = entity;
    }

    public NpHttpEntity getEntity() {
        return entity;
    }
}
