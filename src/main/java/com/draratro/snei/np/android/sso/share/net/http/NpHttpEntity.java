/*
 * Body of a request or response; subclasses supply the length, the stream and the writing. The
 * content type is optional and, when set, NpHttpClient sends it as Content-Type.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of a request or response, with its content type.
 */
public abstract class NpHttpEntity {
    private String contentType;

    public abstract long getContentLength();

    public abstract InputStream getContent() throws IOException;

    public abstract void writeTo(OutputStream outputStream) throws IOException;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
