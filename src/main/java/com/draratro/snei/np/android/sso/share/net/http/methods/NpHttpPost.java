/*
 * Describes an HTTP POST request to NpHttpRequest: getMethod returns POST, and it is the only
 * shown request type whose doOutput reports true.
 */
package com.draratro.snei.np.android.sso.share.net.http.methods;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpRequest;

public class NpHttpPost extends NpHttpRequest {

    public NpHttpPost(String url) {
        super(url);
    }

    @Override
    protected boolean doInput() {
        return true;
    }

    @Override
    protected boolean doOutput() {
        return true;
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

}
