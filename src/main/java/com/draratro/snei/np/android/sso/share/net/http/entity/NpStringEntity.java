/*
 * Encodes a string into bytes once, at construction, and serves those bytes as an HTTP entity
 * whose content type names the charset that was used.
 */
package com.draratro.snei.np.android.sso.share.net.http.entity;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class NpStringEntity extends NpHttpEntity {

    private final byte[] content;

    public NpStringEntity(final String content) throws UnsupportedEncodingException {
        this(content, null, null);
    }

    public NpStringEntity(final String content, final String charset) throws UnsupportedEncodingException {
        this(content, null, charset);
    }

    public NpStringEntity(final String content, final String mimeType, final String charset)
            throws UnsupportedEncodingException {

        String toMimeType = mimeType == null ? "text/plain" : mimeType;
        // A missing MIME type defaults to text/plain and a missing charset to ISO-8859-1, giving
        // for example "text/plain; charset=ISO-8859-1".
        String toCharset = charset == null ? "ISO-8859-1" : charset;

        // An unknown charset name throws UnsupportedEncodingException here, and a null content
        // string throws NullPointerException.
        this.content = content.getBytes(toCharset);
        this.setContentType(toMimeType + "; charset=" + toCharset);
    }

    @Override
    public long getContentLength() {
        return this.content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(this.content);
        outputStream.flush();
    }

}
