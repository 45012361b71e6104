/*
 * Builds an application/x-www-form-urlencoded body from name/value pairs by way of
 * NpHttpUtils.formatUrlEncoded.
 */
package com.draratro.snei.np.android.sso.share.net.http.entity;

import android.util.Pair;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NpUrlEncodedFormEntity extends NpStringEntity {
    
    public NpUrlEncodedFormEntity(final List<Pair<String, String>> params, final String charset)
            throws UnsupportedEncodingException {
        super(NpHttpUtils.formatUrlEncoded(params, charset));
        // Replaces the text/plain type set by the parent constructor. The body bytes stay
        // ISO-8859-1, which holds the ASCII output of URLEncoder unchanged.
        this.setContentType("application/x-www-form-urlencoded");

    }
    
}
