/*
 * Stream helpers: one copies an input stream to an output stream in chunks, and the other closes a
 * resource without letting a close failure escape.
 */
package com.draratro.snei.np.android.sso.share.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Copies the whole input to the output and returns the number of bytes copied.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        // Reads in 4 KiB chunks until read returns -1. The count is a long so copies past 2 GiB
        // don't overflow, and neither stream is closed here.
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void closeQuietly(Closeable closeable) {
        // A null resource is skipped, and an IOException from close is only logged, so callers can
        // use this in finally blocks without hiding an earlier exception.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            NpLog.d("IOUtils", "close failed: " + e.getMessage());
        }
    }
}
