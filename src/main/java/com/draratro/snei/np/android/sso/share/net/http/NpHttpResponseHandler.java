/*
 * Turns a response into the caller's result inside NpHttpClient.execute.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;

public interface NpHttpResponseHandler<T> {
    T handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException;
}
