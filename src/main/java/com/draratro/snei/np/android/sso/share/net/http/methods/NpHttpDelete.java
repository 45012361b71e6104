/*
 * Describes an HTTP DELETE request to NpHttpRequest: getMethod returns DELETE, doInput reports
 * true and doOutput reports false, unlike NpHttpPost.
 */
package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

public class NpHttpDelete extends NpHttpRequest {

    public NpHttpDelete(String url) {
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
        return "DELETE";
    }

}
