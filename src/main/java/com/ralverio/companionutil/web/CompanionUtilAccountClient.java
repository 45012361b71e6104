/*
 * Fetches the signed-in user's profile with a bearer access token and turns the JSON answer into a
 * CompanionUtilAccount. getAccount builds a GET on the account base URL and adds the token and the
 * environment name given to the constructor as headers. A response handler then parses the body,
 * and the HTTP client is closed once the call returns or throws. Non-200 answers become
 * CompanionUtilHttpResponseException, and a 401 becomes the login variant.
 */
package com.ralverio.companionutil.web;

import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpHeader;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpUtils;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpGet;
import com.ralverio.companionutil.CompanionUtilHttpResponseException;
import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches the signed-in account from the account server.
 */
public class CompanionUtilAccountClient {
    private final String mNpName;

    public CompanionUtilAccountClient(String npName) {
        mNpName = npName;
    }

    public CompanionUtilAccount getAccount(String accessToken) throws IOException {
        NpHttpGet get = new NpHttpGet(CompanionUtilNpConfig.getAccountBaseUrl() + "/users/me/profile");
        get.addHeader(new NpHttpHeader("Authorization", "Bearer " + accessToken));
        get.addHeader(new NpHttpHeader("X-Np-Environment", mNpName));
        NpHttpClient client = NpHttpClient.newInstance("CompanionUtil");
        try {
            return client.execute(get, new NpHttpResponseHandler<CompanionUtilAccount>() {
                @Override
                public CompanionUtilAccount handleResponse(NpHttpResponse response) throws IOException {
                    String body = NpHttpUtils.toStringFromEntity(response.getEntity());
                    int status = response.getStatusCode();
                    // The body is parsed before the status is checked, so an error answer's code
                    // and message can be carried in the exception.
                    try {
                        JSONObject json = new JSONObject(body);
                        if (status != 200) {
                            JSONObject error = json.optJSONObject("error");
                            // For status 403 with body {"error":{"code":5,"message":"x"}} the
                            // result is (403, 5, "x"); without an error object the code is 0 and
                            // the whole body becomes the message.
                            int code = error == null ? 0 : error.optInt("code", 0);
                            String message = error == null ? body : error.optString("message");
                            if (status == 401) {
                                throw new CompanionUtilHttpResponseLoginException(status, code, message);
                            }
                            throw new CompanionUtilHttpResponseException(status, code, message);
                        }
                        CompanionUtilAccount account = new CompanionUtilAccount();
                        account.accountId = json.getString("accountId");
                        // Both id fields hold the same server value.
                        account.mAccountId = account.accountId;
                        account.onlineId = json.getString("onlineId");
                        // Region and language are optional and come back as empty strings when
                        // absent. A missing accountId or onlineId makes getString throw
                        // JSONException instead.
                        account.region = json.optString("region");
                        account.language = json.optString("language");
                        account.jsonString = body;
                        return account;
                    } catch (JSONException e) {
                        // A body that is not JSON, such as an HTML error page, still reports the
                        // HTTP status with code 0 and the raw body. Only a 200 answer that cannot
                        // be read becomes a protocol exception.
                        if (status != 200) {
                            throw new CompanionUtilHttpResponseException(status, 0, body);
                        }
                        throw new NpClientProtocolException("unreadable account: " + e.getMessage());
                    }
                }
            });
        } finally {
            // The client is closed whether execute returns an account or throws.
            client.close();
        }
    }
}
