/*
 * Holds one outcome of an asynchronous request. set, setException and cancel all go through
 * finish, where the first call wins and later calls return false. finish stores the outcome under
 * the object's lock, wakes threads blocked in getResult, then posts the callback to the handler
 * outside the lock. getResult waits for that outcome and turns it into the value or the matching
 * exception.
 */
package com.draratro.snei.np.android.sso.client.internal.future;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The pending result of a request. When it completes, is cancelled or fails, the callback runs on
 * the handler's thread (the main thread when no handler is given).
 */
public class CallbackFuture<V> implements AccountManagerFuture<V> {
    private final AccountManagerCallback<V> callback;
    private final Handler handler;
    private V result;
    private Exception exception;
    private boolean done = false;
    private boolean cancelled = false;

    public CallbackFuture(AccountManagerCallback<V> callback, Handler handler) {
        this.callback = callback;
        // With no handler, callbacks are posted to the main looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public void set(V value) {
        finish(value, null, false);
    }

    public void setException(Exception e) {
        finish(null, e, false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return finish(null, null, true);
    }

    /**
     * done is set under the lock before the callback is posted, so the callback and any waiter see
     * the final state; only the first call posts the callback.
     */
    private boolean finish(V value, Exception e, boolean cancel) {
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            result = value;
            exception = e;
            cancelled = cancel;
            notifyAll();
        }
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(CallbackFuture.this);
                }
            });
        }
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return getResult(0, null);
    }

    @Override
    public synchronized V getResult(long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        // A null unit means no deadline: deadline 0 makes wait(0), which blocks until notified.
        // With 5 seconds, the loop throws "timed out" once 5000 ms pass without done. A zero
        // timeout with a unit throws at once unless the future is already done.
        long deadline = unit == null ? 0 : System.currentTimeMillis() + unit.toMillis(timeout);
        while (!done) {
            long wait = deadline == 0 ? 0 : deadline - System.currentTimeMillis();
            if (deadline != 0 && wait <= 0) {
                throw new OperationCanceledException("timed out");
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
        }
        // Cancellation wins over any value. IOException and AuthenticatorException pass through as
        // they are, and any other exception is wrapped in an AuthenticatorException.
        if (cancelled) {
            throw new OperationCanceledException();
        }
        if (exception instanceof IOException) {
            throw (IOException) exception;
        }
        if (exception instanceof AuthenticatorException) {
            throw (AuthenticatorException) exception;
        }
        if (exception != null) {
            throw new AuthenticatorException(exception);
        }
        return result;
    }
}
