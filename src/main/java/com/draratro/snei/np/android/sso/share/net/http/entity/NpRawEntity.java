/*
 * Serves a fixed byte array as an HTTP entity that reports its length, streams its content and
 * writes it to an output stream.
 */
package com.draratro.snei.np.android.sso.share.net.http.entity;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class NpRawEntity extends NpHttpEntity {
    private final byte[] content;

    public NpRawEntity(byte[] content) {
        // The array is copied, so later changes to the caller's array do not reach the entity.
        this.content = Arrays.copyOf(content, content.length);
    }
    
    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        // A new stream is created on each call, so the content can be read more than once.
        return new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(content);
        outputStream.flush();
    }

}
