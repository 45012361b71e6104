/*
 * Each step holds the shared delegate list and its own index. start builds and runs the step for
 * index 0, and a step that cannot serve the request calls next, which builds and runs the step for
 * index + 1. The walk ends when a step reports to the shared observer, or when the list runs out
 * and next reports an IllegalStateException. Static helpers turn the two APK exceptions into false
 * and gather permissions.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A step of a request: runs its delegate, or hands the request on to the next delegate.
 */
public abstract class DelegateChain {
    private static final String TAG = DelegateChain.class.getSimpleName();

    protected final Context context;
    protected final List<SsoDelegate> delegates;
    /**
     * The position of this step's delegate in delegates; no step changes the list.
     */
    protected final int index;
    protected final DelegateObserver observer;

    protected DelegateChain(Context context, List<SsoDelegate> delegates, int index, DelegateObserver observer) {
        this.context = context;
        this.delegates = delegates;
        this.index = index;
        this.observer = observer;
    }

    protected SsoDelegate getDelegate() {
        return delegates.get(index);
    }

    public abstract void run(Activity activity, Bundle request);

    protected void next(Activity activity, Bundle request) {
        // With three delegates, for example, the step at index 2 has no step after it and reports
        // the error instead.
        if (index + 1 < delegates.size()) {
            delegates.get(index + 1).createStep(context, delegates, index + 1, observer).run(activity, request);
        } else {
            observer.onError(new IllegalStateException("No SSO delegate is available."));
        }
    }

    public static void start(Context context, List<SsoDelegate> delegates, Activity activity, Bundle request,
            DelegateObserver observer) {
        if (delegates.isEmpty()) {
            // The failure goes through the observer rather than being thrown, the same path as a
            // failure later in the chain.
            observer.onError(new IllegalStateException("No SSO delegate is configured."));
            return;
        }
        delegates.get(0).createStep(context, delegates, 0, observer).run(activity, request);
    }

    protected static boolean isAvailable(SsoDelegate delegate, Context context) {
        try {
            // Only the two declared exceptions are logged and mapped to false; any runtime
            // exception from the delegate propagates.
            return delegate.isAvailable(context);
        } catch (MalformedApkException e) {
            NpLog.w(TAG, "delegate unavailable", e);
        } catch (InsufficientApkCapabilityException e) {
            NpLog.w(TAG, "delegate unavailable", e);
        }
        return false;
    }

    /**
     * @return the SSO type of the first available delegate, or null when none is.
     */
    public static SsoType firstAvailableType(Context context, List<SsoDelegate> delegates) {
        for (SsoDelegate delegate : delegates) {
            if (isAvailable(delegate, context)) {
                // Returns at the first match, so list order decides precedence.
                return delegate.getSsoSpec().getSsoType();
            }
        }
        return null;
    }

    public static void addRequiredPermissions(Context context, List<SsoDelegate> delegates, Set<String> permissions) {
        for (SsoDelegate delegate : delegates) {
            // Adds permissions from every delegate, available or not.
            Collections.addAll(permissions, delegate.getRequiredPermissions(context));
        }
    }
}
