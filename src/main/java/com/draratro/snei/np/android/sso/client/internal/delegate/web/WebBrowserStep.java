/*
 * Runs one web sign-in. run builds the authorize URI with a fresh random state, registers the step
 * in PENDING under that state and starts the page activity; when no display is allowed and silent
 * login is unsupported, it hands the intent back instead. The page reports back through the static
 * onRedirect or onError, which remove the step by state, so a state is answered at most once
 * through them. handleRedirect checks the state and either returns the code or, on a background
 * thread, posts it to the token endpoint. Outcomes reach the caller as a Bundle through
 * observer.onResult.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateChain;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateObserver;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoHelper;
import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpUtils;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpPost;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthEntityBuilder;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthJsonParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;
import com.draratro.snei.np.android.sso.share.util.ByteUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Signs in in the web sign-in page: starts the page on the authorize URI, reads the redirect it
 * ends on and, for a sign-in, exchanges the code for tokens at the token endpoint.
 */
public class WebBrowserStep extends DelegateChain {
    private static final String TAG = WebBrowserStep.class.getSimpleName();

    /**
     * Intent extras for the page activity: the authorize URL to load, the redirect URI to watch
     * for, and the state to pass back to onRedirect or onError.
     */
    public static final String EXTRA_URL = "com.draratro.snei.np.android.sso.client.URL";
    public static final String EXTRA_REDIRECT_URI = "com.draratro.snei.np.android.sso.client.REDIRECT_URI";
    public static final String EXTRA_STATE = "com.draratro.snei.np.android.sso.client.STATE";

    /** The pages waiting for their redirect, by the state they carry. */
    private static final Map<String, WebBrowserStep> PENDING = new HashMap<String, WebBrowserStep>();

    /**
     * The caller's request, kept from run so handleRedirect and exchange can later read its client
     * id, secret and exchange flag.
     */
    private Bundle request;
    /**
     * Random UUID made on each run; it is both this step's key in PENDING and the value the
     * redirect's state must equal.
     */
    private String state;

    public WebBrowserStep(Context context, List<SsoDelegate> delegates, int index, DelegateObserver observer) {
        super(context, delegates, index, observer);
    }

    /**
     * The helper comes from the current delegate's config; run and exchange both call this for the
     * URLs and the redirect URI.
     */
    private SsoHelper getHelper() {
        return getDelegate().getConfig().getHelper();
    }

    @Override
    public void run(Activity activity, Bundle request) {
        this.request = request;
        // A new state on each run means a redirect answering an earlier run carries a different
        // state and fails the check in handleRedirect.
        this.state = UUID.randomUUID().toString();
        SsoHelper helper = getHelper();
        Uri uri = helper.buildAuthorizeUri(request.getString(SsoClientManager.REQUEST_CLIENT_ID),
                request.getString(SsoClientManager.REQUEST_SCOPE), state,
                request.getBoolean(SsoClientManager.REQUEST_PROMPT_LOGIN));
        Intent intent = new Intent(context, helper.getBrowserActivity());
        intent.putExtra(EXTRA_URL, uri.toString());
        intent.putExtra(EXTRA_REDIRECT_URI, helper.getRedirectUri());
        intent.putExtra(EXTRA_STATE, state);
        // This path is taken only when the request forbids display and the delegate can't sign in
        // silently; otherwise the page is started here even for a no-display request.
        if (request.getBoolean(SsoClientManager.REQUEST_NO_DISPLAY) && !getDelegate().isSilentLoginSupported()) {
            // The page needs the screen: the caller gets the intent to start it.
            Bundle result = new Bundle();
            result.putParcelable(SsoClientManager.KEY_INTENT, intent);
            observer.onResult(result);
            return;
        }
        // The step is registered before the activity starts, so a quick redirect already finds it;
        // the lock guards the shared static map, which the static callbacks also change.
        synchronized (PENDING) {
            PENDING.put(state, this);
        }
        // Without an activity, the intent is started from the plain context, which Android
        // requires to carry FLAG_ACTIVITY_NEW_TASK.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Removes and returns the step for a state, or null when none is waiting, so a second report
     * with the same state does nothing.
     */
    private static WebBrowserStep take(String state) {
        synchronized (PENDING) {
            return PENDING.remove(state);
        }
    }

    /** Cancels every page still waiting. */
    public static void cancelAll() {
        // Copies and clears the map under the lock, then notifies outside it, so observers don't
        // run while PENDING is held; each waiting step gets REASON_USER_CANCELED.
        WebBrowserStep[] steps;
        synchronized (PENDING) {
            steps = PENDING.values().toArray(new WebBrowserStep[0]);
            PENDING.clear();
        }
        for (WebBrowserStep step : steps) {
            step.observer.onResult(reasonBundle(SsoClientManager.REASON_USER_CANCELED));
        }
    }

    /** The page ended on the redirect URI. */
    public static void onRedirect(String state, Uri uri) {
        WebBrowserStep step = take(state);
        // An unknown state, or one already answered, is ignored.
        if (step != null) {
            step.handleRedirect(uri);
        }
    }

    /** The page reported an error, or was closed (reason REASON_USER_CANCELED). */
    public static void onError(String state, int reasonCode) {
        WebBrowserStep step = take(state);
        if (step != null) {
            step.observer.onResult(reasonBundle(reasonCode));
        }
    }

    private void handleRedirect(Uri uri) {
        final OAuthResponseParser parser = OAuthResponseParserUtils.newParser(uri);
        final String code;
        // Any failure in checking the redirect, a state mismatch included, becomes an errorBundle
        // result and ends the sign-in here.
        try {
            // The redirect is checked as an answer with status 302.
            OAuthResponseParserUtils.verify(parser, 302);
            // A mismatch throws a VersaProtocolException, so errorBundle reports HTTP status 302
            // and error invalid_state.
            if (!state.equals(parser.getState())) {
                throw new VersaProtocolException(302, "invalid_state", "state mismatch", 2);
            }
            code = parser.getCode();
        } catch (Exception e) {
            observer.onResult(errorBundle(e));
            return;
        }
        // Without the exchange flag, the authorization code itself is returned under KEY_AUTHTOKEN
        // and no network call is made.
        if (!request.getBoolean(SsoClientManager.REQUEST_EXCHANGE_TOKEN)) {
            Bundle result = new Bundle();
            result.putBoolean(SsoClientManager.KEY_BOOLEAN_RESULT, true);
            result.putString(SsoClientManager.KEY_AUTHTOKEN, code);
            observer.onResult(result);
            return;
        }
        // The token request runs on its own thread, so the network call stays off the thread that
        // delivered the redirect; observer.onResult is then called on that new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result;
                try {
                    result = exchange(code);
                } catch (Exception e) {
                    result = errorBundle(e);
                }
                observer.onResult(result);
            }
        }, "WebBrowserStep").start();
    }

    /**
     * Posts the code to the token URL with grant_type authorization_code and the same redirect URI
     * the authorize request used, with an authorization header built from the request's client id
     * and secret.
     */
    private Bundle exchange(String code) throws IOException {
        NpHttpPost post = new NpHttpPost(getHelper().getTokenUrl());
        post.addHeader(NpHttpUtils.createAuthorizationHeader(request.getString(SsoClientManager.REQUEST_CLIENT_ID),
                request.getString(SsoClientManager.REQUEST_CLIENT_SECRET)));
        post.setEntity(new OAuthEntityBuilder().appendGrantType("authorization_code").appendCode(code)
                .appendRedirectUri(getHelper().getRedirectUri()).build("UTF-8"));
        // One client is made for each exchange; the finally closes its connection whether handling
        // returns or throws.
        NpHttpClient client = NpHttpClient.newInstance(context.getPackageName() + ".USER_AGENT");
        try {
            return client.execute(post, new NpHttpResponseHandler<Bundle>() {
                @Override
                public Bundle handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException {
                    try {
                        OAuthJsonParser parser = new OAuthJsonParser(NpHttpUtils.toStringFromEntity(response.getEntity()));
                        OAuthResponseParserUtils.verify(parser, response.getStatusCode());
                        // The id token is optional; when it is absent it is stored as null and the
                        // digest becomes the empty string.
                        String idToken = parser.optIdToken(null);
                        Bundle result = new Bundle();
                        result.putBoolean(SsoClientManager.KEY_BOOLEAN_RESULT, true);
                        result.putString(SsoClientManager.KEY_AUTHTOKEN, parser.getAccessToken());
                        result.putString(SsoClientManager.KEY_ID_TOKEN, idToken);
                        // Expiry is an absolute time in milliseconds: with expires_in 3600 it is
                        // now plus 3,600,000. The 1000L keeps the product in long arithmetic, so a
                        // large int can't overflow.
                        result.putLong(SsoClientManager.KEY_EXPIRATION_DATE,
                                System.currentTimeMillis() + parser.getExpiresIn() * 1000L);
                        result.putString(SsoClientManager.KEY_ACCOUNT_DIGEST, digestOf(idToken));
                        return result;
                    } catch (Exception e) {
                        // An unreadable body leaves handleResponse as NpClientProtocolException,
                        // an IOException, which the thread in handleRedirect turns into a
                        // network-error bundle carrying this message. Other failures, such as a
                        // verified error answer, come back from here as an error bundle.
                        if (e instanceof OAuthResponseParserException) {
                            throw new NpClientProtocolException("unreadable token answer (" + response.getStatusCode() + ")");
                        }
                        return errorBundle(e);
                    }
                }
            });
        } finally {
            client.close();
        }
    }

    /**
     * The account digest: SHA-256 of the id token's subject, so it stays the same for one user.
     */
    static String digestOf(String idToken) {
        // An unreadable id token gives an empty digest rather than an exception: null, fewer than
        // two dot-separated parts, bad Base64, bad JSON or no sub field.
        if (idToken == null) {
            return "";
        }
        // The payload is the second of the dot-separated JWT segments; for a token a.b.c it is b.
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return "";
        }
        try {
            // The segment is decoded as URL-safe Base64 without padding or line wraps, the way JWT
            // segments are encoded; an invalid segment throws IllegalArgumentException, which is
            // caught below.
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
            String subject = new JSONObject(payload).getString("sub");
            // The subject's UTF-8 bytes are hashed with SHA-256 and the result is returned as hex.
            return ByteUtils.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(subject.getBytes("UTF-8")));
        } catch (JSONException | IOException | NoSuchAlgorithmException | IllegalArgumentException e) {
            NpLog.w(TAG, "id token unreadable", e);
            return "";
        }
    }

    /**
     * A failure result: KEY_BOOLEAN_RESULT false plus the given reason code.
     */
    static Bundle reasonBundle(int reasonCode) {
        Bundle result = new Bundle();
        result.putBoolean(SsoClientManager.KEY_BOOLEAN_RESULT, false);
        result.putInt(SsoClientManager.KEY_REASON_CODE, reasonCode);
        return result;
    }

    /**
     * The result starts as a server error. Versa exceptions add their HTTP status and error
     * fields, and any other exception turns the reason into REASON_NETWORK_ERROR with its message.
     */
    static Bundle errorBundle(Exception e) {
        Bundle result = reasonBundle(SsoClientManager.REASON_SERVER_ERROR);
        if (e instanceof VersaServerException) {
            VersaServerException error = (VersaServerException) e;
            result.putInt(SsoClientManager.KEY_HTTP_STATUS, error.getHttpStatusCode());
            result.putInt(SsoClientManager.KEY_VERSA_ERROR_CODE, error.getErrorCode());
            result.putString(SsoClientManager.KEY_VERSA_ERROR, error.getError());
            result.putString(SsoClientManager.KEY_VERSA_ERROR_DESCRIPTION, error.getErrorDescription());
        } else if (e instanceof VersaProtocolException) {
            VersaProtocolException error = (VersaProtocolException) e;
            result.putInt(SsoClientManager.KEY_HTTP_STATUS, error.getHttpStatusCode());
            result.putString(SsoClientManager.KEY_VERSA_ERROR, error.getError());
            result.putString(SsoClientManager.KEY_VERSA_ERROR_DESCRIPTION, error.getErrorDescription());
        } else {
            // This overwrites the reason code that reasonBundle set; String.valueOf stores "null"
            // when the exception has no message.
            result.putInt(SsoClientManager.KEY_REASON_CODE, SsoClientManager.REASON_NETWORK_ERROR);
            result.putString(SsoClientManager.KEY_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        return result;
    }
}
