/*
 * A single shared OAuth client wraps the sign-in library's SsoClientManager. It signs in for an
 * access token or authorizes for an authorization code, through an account-manager delegate when
 * the SSO-service bit is set and a web-browser delegate in every case. initialize, setup or
 * getRequiredRuntimePermissions must build a manager first, and each settings change calls
 * updateInstance, which terminates the old manager and builds a new one. Request methods build a
 * Bundle, and request hands it to the current manager with the activity from setup and the handler
 * from initialize. Static helpers keep the last account digest in no-backup preferences.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.account.AccountManagerDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.web.WebBrowserSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoHelper;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;
import com.ralverio.companionutil.CompanionUtilAuthorizeExceptionCallback;
import com.ralverio.companionutil.CompanionUtilBrowserActivity;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The library's OAuth client over the sign-in library: signs in (access token) and authorizes
 * (authorization code) through the account app when the SSO service is in use and can serve,
 * otherwise in the web sign-in page.
 */
public enum CompanionUtilOAuthClient {
    /**
     * The enum's single constant is the process-wide instance, created once by the JVM.
     */
    INSTANCE;

    private static final String TAG = "CompanionUtilOAuthClient";
    private static final String PREFS_NAME = "com.ralverio.companionutil.oauth";
    private static final String KEY_DIGEST = "digest";
    private static final String KEY_PACKAGE_NAME = "packageName";
    /**
     * This is handed to the browser helper as the redirect target of web sign-in.
     */
    static final String REDIRECT_URI = "companionutil://redirect/";
    private static final String SCOPE_SIGNIN = "psn:s2s openid";
    private static final String SCOPE_AUTHORIZE = "psn:s2s";

    private Context mContext;
    private Activity mActivity;
    private OnExternalSsoEventListener mListener;
    /** Where request callbacks run; the main thread when null. */
    private Handler mHandler;
    /**
     * The browser is the only route until initialize or changeSsoTypes supplies another mask.
     */
    private int mUseSsoTypes = CompanionUtilNpAccountManager.USE_SSO_TYPE_WEB_BROWSER;
    private SsoClientManager mManager;

    public synchronized void initialize(Context context, OnExternalSsoEventListener listener, Handler handler,
            int useSsoTypes) {
        // Only the application context is kept, so this long-lived singleton never holds an
        // activity through it.
        mContext = context.getApplicationContext();
        mListener = listener;
        mHandler = handler;
        mUseSsoTypes = useSsoTypes;
        updateInstance();
    }

    public synchronized void changeSsoTypes(int useSsoTypes) {
        mUseSsoTypes = useSsoTypes;
        updateInstance();
    }

    /**
     * Rebuilds the sign-in library's manager with the current settings and attribute.
     */
    public synchronized void updateInstance() {
        // Without a context no manager can be built; mManager keeps its old value, and with none
        // request ends in the "setup has not been called" path.
        if (mContext == null) {
            return;
        }
        if (mManager != null) {
            // The replaced manager is shut down rather than left running beside the new one.
            mManager.terminate();
        }
        List<SsoDelegate> delegates = new ArrayList<SsoDelegate>();
        // With the SSO-service bit set the list holds the account-manager delegate and then the
        // browser delegate; with only the browser bit it holds the browser delegate alone.
        if ((mUseSsoTypes & CompanionUtilNpAccountManager.USE_SSO_TYPE_SSO_SERVICE) != 0) {
            delegates.add(new AccountManagerDelegate(mContext, new SsoSpec(SsoType.ACCOUNT_MANAGER, 3)));
        }
        delegates.add(new WebBrowserSsoDelegate(mContext, new SsoSpec(SsoType.WEB_BROWSER, 0),
                new SsoHelper(CompanionUtilBrowserActivity.class, CompanionUtilNpConfig.getAuthBaseUrl(), REDIRECT_URI)));
        mManager = new SsoClientManager(mContext, delegates, mListener);
    }

    public synchronized void terminate() {
        if (mManager != null) {
            mManager.terminate();
            mManager = null;
        }
        // The activity reference is dropped, so a finished screen is not kept reachable by the
        // singleton.
        mActivity = null;
    }

    /**
     * @return SSO_SERVICE while the account app serves requests, otherwise WEB_BROWSER.
     */
    public synchronized SsoType getSsoType() {
        // A missing manager or any type other than ACCOUNT_MANAGER is reported as WEB_BROWSER;
        // ACCOUNT_MANAGER is reported as SSO_SERVICE.
        if (mManager == null || mManager.getSsoType() != SsoType.ACCOUNT_MANAGER) {
            return SsoType.WEB_BROWSER;
        }
        return SsoType.SSO_SERVICE;
    }

    /**
     * Makes the activity the one requests start from; builds the manager on first use.
     */
    public synchronized void setup(Activity activity, boolean reset) {
        mActivity = activity;
        // The manager is rebuilt only when the application context differs by identity or reset is
        // true; the first call after class load has a null context and so always builds one.
        if (mContext != activity.getApplicationContext() || reset) {
            mContext = activity.getApplicationContext();
            updateInstance();
        }
    }

    public synchronized Set<String> getRequiredRuntimePermissions(Context context) {
        if (mManager == null) {
            // Permissions come from the manager's delegates, so one is built on demand if none
            // exists yet.
            mContext = context.getApplicationContext();
            updateInstance();
        }
        return mManager.getRequiredPermissions();
    }

    public void signin(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
            CompanionUtilSigninExceptionCallback exceptionCallback) {
        request(signinRequest(clientId, clientSecret), callback, exceptionCallback);
    }

    public void signinWithAnotherUser(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
            CompanionUtilSigninExceptionCallback exceptionCallback) {
        Bundle request = signinRequest(clientId, clientSecret);
        // This is the plain sign-in request plus the prompt-login flag.
        request.putBoolean(SsoClientManager.REQUEST_PROMPT_LOGIN, true);
        request(request, callback, exceptionCallback);
    }

    public void signinWithNoDisplay(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
            CompanionUtilSigninExceptionCallback exceptionCallback) {
        Bundle request = signinRequest(clientId, clientSecret);
        // This is the plain sign-in request plus the no-display flag.
        request.putBoolean(SsoClientManager.REQUEST_NO_DISPLAY, true);
        request(request, callback, exceptionCallback);
    }

    public void authorize(String clientId, AccountManagerCallback<Bundle> callback,
            CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        request(authorizeRequest(clientId), callback, exceptionCallback);
    }

    public void authorizeWithAnotherUser(String clientId, AccountManagerCallback<Bundle> callback,
            CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        Bundle request = authorizeRequest(clientId);
        request.putBoolean(SsoClientManager.REQUEST_PROMPT_LOGIN, true);
        request(request, callback, exceptionCallback);
    }

    public void authorizeWithNoDisplay(String clientId, AccountManagerCallback<Bundle> callback,
            CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        Bundle request = authorizeRequest(clientId);
        request.putBoolean(SsoClientManager.REQUEST_NO_DISPLAY, true);
        request(request, callback, exceptionCallback);
    }

    public synchronized void cancel() {
        if (mManager != null) {
            mManager.cancel();
        }
    }

    private static Bundle signinRequest(String clientId, String clientSecret) {
        Bundle request = new Bundle();
        request.putString(SsoClientManager.REQUEST_CLIENT_ID, clientId);
        request.putString(SsoClientManager.REQUEST_CLIENT_SECRET, clientSecret);
        request.putString(SsoClientManager.REQUEST_SCOPE, SCOPE_SIGNIN);
        // Sign-in requests carry the secret and the exchange flag; authorize requests carry
        // neither, which is what separates a token result from an authorization code.
        request.putBoolean(SsoClientManager.REQUEST_EXCHANGE_TOKEN, true);
        return request;
    }

    private static Bundle authorizeRequest(String clientId) {
        Bundle request = new Bundle();
        request.putString(SsoClientManager.REQUEST_CLIENT_ID, clientId);
        request.putString(SsoClientManager.REQUEST_SCOPE, SCOPE_AUTHORIZE);
        return request;
    }

    private void request(Bundle request, AccountManagerCallback<Bundle> callback, Object exceptionCallback) {
        SsoClientManager manager;
        Activity activity;
        Handler handler;
        // The fields are copied under the lock and the manager is called outside it, so a long
        // request or a callback that re-enters this object does not block the synchronized
        // methods.
        synchronized (this) {
            manager = mManager;
            activity = mActivity;
            handler = mHandler;
        }
        try {
            if (manager == null) {
                throw new IllegalStateException("setup has not been called");
            }
            manager.request(activity, request, callback, handler);
        } catch (ActivityNotFoundException e) {
            // This failure reaches the caller as an exception rather than through the exception
            // callback.
            throw e;
        } catch (RuntimeException e) {
            // Every other runtime failure, including a missing manager, is logged and handed to
            // whichever callback type matches; with a null or unrelated callback it is only
            // logged.
            CompanionUtilLogUtil.e(TAG, "request failed: " + e);
            if (exceptionCallback instanceof CompanionUtilSigninExceptionCallback) {
                ((CompanionUtilSigninExceptionCallback) exceptionCallback).callbackCall(e);
            } else if (exceptionCallback instanceof CompanionUtilAuthorizeExceptionCallback) {
                ((CompanionUtilAuthorizeExceptionCallback) exceptionCallback).callbackCall(e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Account digest: the last signed-in account, kept in the no-backup preferences.
    // ---------------------------------------------------------------------------------------

    private static SharedPreferences prefs(Context context) {
        // The digest lives in the no-backup preferences in private mode.
        return NpSharedPreferencesManager.getNoBackupSharedPreferences(context, PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return false only when both the stored and the given digest are known and differ.
     */
    public static boolean isMatchDigest(Context context, String digest) {
        String stored = prefs(context).getString(KEY_DIGEST, null);
        // An empty or missing value on either side counts as unknown and passes. For example,
        // stored null returns true, while stored "a" with given "b" returns false.
        if (stored == null || stored.isEmpty() || digest == null || digest.isEmpty()) {
            return true;
        }
        return stored.equals(digest);
    }

    public static void setDigest(Context context, String digest) {
        // commit writes before returning, so an isMatchDigest right after sees the new value.
        prefs(context).edit().putString(KEY_DIGEST, digest).commit();
    }

    public static void clearDigest(Context context) {
        prefs(context).edit().remove(KEY_DIGEST).commit();
    }

    /**
     * An account broadcast counts only when it names the account app the library trusts.
     */
    public static boolean verifyResponseBundle(Bundle data) {
        // The bundle's packageName must equal the package name in the library's configured
        // attribute; a null bundle or a missing key gives false.
        return data != null
                && SsoClientConfiguration.getAttribute().getPackageName().equals(data.getString(KEY_PACKAGE_NAME));
    }
}
