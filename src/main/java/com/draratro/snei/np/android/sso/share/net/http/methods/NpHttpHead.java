/*
 * Describes an HTTP HEAD request to NpHttpRequest: getMethod returns HEAD, doInput reports true
 * and doOutput reports false, unlike NpHttpPost.
 */
package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

public class NpHttpHead extends NpHttpRequest {

    public NpHttpHead(String url) {
        super(url);
    }

    @Override
    protected boolean doInput() {
        return true;
    }

    @Override
    protected boolean doOutput() {
        return false;
    }

    @Override
    protected String getMethod() {
        return "HEAD";
    }

}
