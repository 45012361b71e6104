/*
 * Turns HTTP responses and entities into bytes or text, and builds form bodies and Basic
 * authorization headers. createEntityFromConnection reads a whole response body through
 * getAvailableInputStream and toByteArrayFromInputStream into an NpRawEntity tagged with the
 * response Content-Type. toStringFromEntity later decodes such an entity with the charset that
 * getContentCharSet pulls out of that type. All methods are static and keep no state.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.net.http.entity.NpRawEntity;
import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NpHttpUtils {

    /**
     * Reads the whole body into memory, whether the response succeeded or failed, and hands the
     * stream to be closed before returning. The Content-Type copied onto the entity is what later
     * lets getContentCharSet choose a decoding.
     */
    public static NpHttpEntity createEntityFromConnection(HttpURLConnection connection) throws IOException {
        final byte[] body = toByteArrayFromInputStream(getAvailableInputStream(connection));
        NpHttpEntity entity = new NpRawEntity(body);
        entity.setContentType(connection.getContentType());
        return entity;
    }

    public static InputStream getAvailableInputStream(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for error statuses such as 404, so the body
        // of an error response is read from the error stream instead. If there is no error stream,
        // the original exception is rethrown.
        InputStream is = null;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
            if (is == null) {
                throw e;
            }
            NpLog.debug("NpHttp", "Due to input stream is not available, use error stream instead.");
        }
        return is;
    }

    public static String toStringFromStream(final InputStream in, String charset) throws IOException {

        BufferedReader reader = null;
        try {
            // A null or empty charset falls back to ISO-8859-1. This includes the empty string
            // that getContentCharSet returns for a bare "charset=".
            if (TextUtils.isEmpty(charset)) {
                charset = "ISO-8859-1";
            }

            reader = new BufferedReader(new InputStreamReader(in, charset));

            StringBuilder sb = new StringBuilder();
            String line = null;

            // readLine drops line terminators and a newline is appended after every line, so
            // "a\r\nb" comes back as "a\nb\n" and an empty stream gives "".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            return sb.toString();

        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    public static byte[] toByteArrayFromInputStream(final InputStream input) throws IOException {
        // The input goes to IOUtils.closeQuietly in the finally block even when copying fails, so
        // callers must not use the stream afterwards.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            IOUtils.copyLarge(input, outputStream);
            return outputStream.toByteArray();
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public static byte[] toByteArray(final NpHttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IOException();
        }
        final long len = entity.getContentLength();
        // Lengths above Integer.MAX_VALUE cannot fit in one byte array and are rejected before
        // reading. The check uses only the declared length, and the copy itself reads until the
        // stream ends.
        if (len > Integer.MAX_VALUE) {
            throw new IOException("HTTP entity too large to be buffered in memory");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            throw new IOException();
        }
        return toByteArrayFromInputStream(instream);
    }

    public static String toStringFromEntity(final NpHttpEntity entity) throws IOException {
        // The entity must not be null, because getContent is called on it directly.
        return toStringFromStream(entity.getContent(), getContentCharSet(entity));
    }

    public static String getContentCharSet(NpHttpEntity entity) {
        if (entity == null) {
            return null;
        }

        String charset;
        String contentType = entity.getContentType();
        if (contentType == null) {
            return null;
        }

        // Captures the charset value, allowing spaces around "=" and an optional opening quote,
        // and ends at whitespace, ";" or a quote. For example, text/html; Charset="UTF-8" yields
        // UTF-8.
        String regex = "charset\\s*=\\s*\"?([^\\s;\"]*)";
        int flags = Pattern.CASE_INSENSITIVE;

        Pattern pattern = Pattern.compile(regex, flags);
        Matcher matcher = pattern.matcher(contentType);

        if (matcher.find() && matcher.groupCount() > 0) {
            charset = matcher.group(1);
            return charset;
        }

        return null;
    }

    public static String formatUrlEncoded(final List<Pair<String, String>> params, final String charset)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Pair<String, String> param : params) {
            String encodedName = URLEncoder.encode(param.first, charset);
            String value = param.second;
            // A null value is written as an empty value, so (k, null) becomes "k=". URLEncoder
            // turns spaces into "+", so ("a b", "x&y") becomes "a+b=x%26y".
            String encodedValue = value == null ? "" : URLEncoder.encode(value, charset);
            // The separator goes before every pair except the first, so an empty list gives "".
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(encodedName);
            result.append("=");
            result.append(encodedValue);
        }
        return result.toString();
    }

    public static NpHttpHeader createAuthorizationHeader(String client_id, String client_secret) {
        String concatenation = client_id + ":" + client_secret;

        // HTTP Basic credentials are the id and secret joined by a colon, encoded with the
        // platform default charset. NO_WRAP keeps line breaks out of the header value. For "id"
        // and "s" the header is "Basic aWQ6cw==".
        String encodedString = Base64.encodeToString(concatenation.getBytes(Charset.defaultCharset()),
                Base64.NO_WRAP);

        return new NpHttpHeader("Authorization", "Basic " + encodedString);

    }


}
