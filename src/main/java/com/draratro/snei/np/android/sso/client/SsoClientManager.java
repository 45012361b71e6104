/*
 * Copies the delegate list at construction, and for each request starts a delegate chain whose
 * observer completes a CallbackFuture. The latest future is kept so cancel can stop it, together
 * with the web browser steps. When a listener is given, a receiver registered on the application
 * context turns signed-out and instance-invalidated broadcasts into listener events. terminate
 * unregisters that receiver, so call it once when the manager is done.
 */
package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateChain;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateObserver;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.web.WebBrowserStep;
import com.draratro.snei.np.android.sso.client.internal.future.CallbackFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs sign-in requests through the first available of its delegates and passes the account
 * app's events on to the host.
 */
public class SsoClientManager {

    /**
     * Event kinds the listener receives, one for each broadcast action below.
     */
    public enum SsoEventType {
        ACCOUNT_SIGNED_OUT,
        INSTANCE_INVALIDATED
    }

    public static final String ACTION_SIGNED_OUT = "com.draratro.snei.np.android.sso.service.action.SIGNED_OUT";
    public static final String ACTION_INSTANCE_INVALIDATED = "com.draratro.snei.np.android.sso.service.action.INSTANCE_INVALIDATED";

    // Request keys.
    public static final String REQUEST_CLIENT_ID = "client_id";
    public static final String REQUEST_CLIENT_SECRET = "client_secret";
    public static final String REQUEST_SCOPE = "scope";
    public static final String REQUEST_PROMPT_LOGIN = "prompt_login";
    public static final String REQUEST_NO_DISPLAY = "no_display";
    public static final String REQUEST_EXCHANGE_TOKEN = "exchange_token";

    // Result keys, as the account app's account manager answers.
    public static final String KEY_BOOLEAN_RESULT = "booleanResult";
    public static final String KEY_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_INTENT = "intent";
    public static final String KEY_AUTHTOKEN = "authtoken";
    public static final String KEY_REASON_CODE = "9qz";
    public static final String KEY_HTTP_STATUS = "ndb";
    public static final String KEY_VERSA_ERROR_CODE = "Lqz";
    public static final String KEY_VERSA_ERROR = "RhP";
    public static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";
    public static final String KEY_ACCOUNT_DIGEST = "pl1";
    public static final String KEY_ID_TOKEN = "V4e";
    public static final String KEY_EXPIRATION_DATE = "SRQ";

    /**
     * BrowserActivity reports REASON_USER_CANCELED when its page closes with neither a redirect
     * nor an error.
     */
    public static final int REASON_USER_CANCELED = 0x800F0001;
    public static final int REASON_SERVER_ERROR = 0x80130001;
    public static final int REASON_NETWORK_ERROR = 0x80130002;

    private final Context context;
    private final List<SsoDelegate> delegates;
    private final OnExternalSsoEventListener listener;
    /**
     * Holds only the latest request's future; a newer request replaces it, so cancel reaches only
     * the most recent one.
     */
    private CallbackFuture<Bundle> pending;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The filter lists only these two actions; any other action falls through and is
            // ignored.
            if (ACTION_SIGNED_OUT.equals(intent.getAction())) {
                listener.onExternalSsoEvent(SsoEventType.ACCOUNT_SIGNED_OUT, intent.getExtras());
            } else if (ACTION_INSTANCE_INVALIDATED.equals(intent.getAction())) {
                listener.onExternalSsoEvent(SsoEventType.INSTANCE_INVALIDATED, intent.getExtras());
            }
        }
    };

    public SsoClientManager(Context context, List<SsoDelegate> delegates, OnExternalSsoEventListener listener) {
        // The application context outlives any single activity, which matters because the receiver
        // stays registered until terminate.
        this.context = context.getApplicationContext();
        // The list is copied so later changes to the caller's list cannot alter the chain.
        this.delegates = new ArrayList<SsoDelegate>(delegates);
        this.listener = listener;
        // Without a listener no receiver is registered, and terminate matches this by skipping the
        // unregister.
        if (listener != null) {
            IntentFilter filter = new IntentFilter(ACTION_SIGNED_OUT);
            filter.addAction(ACTION_INSTANCE_INVALIDATED);
            // The null permission means senders need no permission, and the null handler makes
            // onReceive run on the main thread.
            this.context.registerReceiver(eventReceiver, filter, null, null);
        }
    }

    /**
     * Starts a request; its result bundle reaches the callback, on the handler's thread (the main
     * thread when null), through the returned future.
     */
    public synchronized CallbackFuture<Bundle> request(Activity activity, Bundle request, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        final CallbackFuture<Bundle> future = new CallbackFuture<Bundle>(callback, handler);
        pending = future;
        // The observer can fire before start returns. With an empty delegate list, for example,
        // the error is set at once and the already completed future is returned.
        DelegateChain.start(context, delegates, activity, request, new DelegateObserver() {
            @Override
            public void onResult(Bundle result) {
                future.set(result);
            }

            @Override
            public void onError(Exception e) {
                future.setException(e);
            }
        });
        return future;
    }

    public synchronized void cancel() {
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
        // Runs whether or not a future was pending.
        WebBrowserStep.cancelAll();
    }

    /**
     * @return the SSO type of the delegate that a request would use now.
     */
    public SsoType getSsoType() {
        // Availability is checked at each call, in list order. When no delegate is available,
        // including when the list is empty, the web browser type is reported.
        SsoType type = DelegateChain.firstAvailableType(context, delegates);
        return type == null ? SsoType.WEB_BROWSER : type;
    }

    public Set<String> getRequiredPermissions() {
        Set<String> permissions = new HashSet<String>();
        // Collects the permissions of every delegate, available or not, and the set merges
        // duplicates.
        DelegateChain.addRequiredPermissions(context, delegates, permissions);
        return permissions;
    }

    public void terminate() {
        // Cancels first so no request is left running once the receiver is gone.
        cancel();
        if (listener != null) {
            context.unregisterReceiver(eventReceiver);
        }
    }
}
