/*
 * Runs the availability check on a new worker thread, then posts back to the main looper. From
 * there it either asks AccountManager for a token or moves on to the next delegate. A token
 * request either adds an account or gets a token for the first account of the type. Whether UI may
 * be shown depends on the request's no-display flag and on whether an activity was given. Results,
 * errors and the next step all run on the main thread.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateChain;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateObserver;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

/**
 * Checks off the main thread that the account app can serve the request; if it can, asks its
 * account manager for the token, otherwise hands the request on to the next delegate.
 */
public class CapabilityCheckTask extends DelegateChain {
    private static final String TAG = CapabilityCheckTask.class.getSimpleName();
    public static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.sso.account";

    /**
     * Brings the worker's answer and the account manager callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CapabilityCheckTask(Context context, List<SsoDelegate> delegates, int index, DelegateObserver observer) {
        super(context, delegates, index, observer);
    }

    @Override
    public void run(final Activity activity, final Bundle request) {
        // A new thread per run keeps the check off the thread that called run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean available = isAvailable(getDelegate(), context);
                // Posting back puts both requestToken and next on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (available) {
                            requestToken(activity, request);
                        } else {
                            next(activity, request);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private void requestToken(Activity activity, Bundle request) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts;
        try {
            // A SecurityException here ends the chain with that error, and later delegates are not
            // tried.
            accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        } catch (SecurityException e) {
            observer.onError(e);
            return;
        }
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // The callback runs only once the request is done, so getResult returns at
                    // once. A failure such as a canceled operation goes to onError.
                    observer.onResult(future.getResult());
                } catch (Exception e) {
                    NpLog.w(TAG, "account manager request failed", e);
                    observer.onError(e);
                }
            }
        };
        String scope = request.getString(SsoClientManager.REQUEST_SCOPE);
        // A missing activity counts as no display. A null activity with no_display false still
        // takes the silent branches.
        boolean noDisplay = request.getBoolean(SsoClientManager.REQUEST_NO_DISPLAY) || activity == null;
        if (accounts.length == 0) {
            if (noDisplay) {
                // Adding the account needs the screen: the caller gets the intent for it.
                Bundle result = new Bundle();
                result.putParcelable(SsoClientManager.KEY_INTENT,
                        new Intent().setPackage(SsoClientConfiguration.getAttribute().getPackageName()));
                observer.onResult(result);
            } else {
                // The account app signs the user in and answers with the token.
                accountManager.addAccount(ACCOUNT_TYPE, scope, null, request, activity, callback, mainHandler);
            }
        } else if (noDisplay) {
            // With notifyAuthFailure false, no notification is posted when the user must act; the
            // result bundle then carries an intent instead.
            accountManager.getAuthToken(accounts[0], scope, request, false, callback, mainHandler);
        } else {
            // Only the first account of the type is used. Given the activity, the account manager
            // can start any prompt it needs itself.
            accountManager.getAuthToken(accounts[0], scope, request, activity, callback, mainHandler);
        }
    }
}
