/*
 * Base for asynchronous tasks built on CallbackFuture that need the system AccountManager. It
 * keeps the Context from construction and gives the callback and handler to the superclass.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.future.CallbackFuture;

public abstract class AccountManagerTask<V> extends CallbackFuture<V> {
    private final Context context;

    public AccountManagerTask(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        this.context = context;
    }

    /**
     * AccountManager.get is called on each request with the stored context, and a
     * SecurityException propagates to the caller.
     */
    public AccountManager getAccountManager()
            throws SecurityException
    {
        return AccountManager.get(this.context);
    }
}
