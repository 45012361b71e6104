/*
 * Hands integer results to a listener on the main thread. deliver can be called from any thread;
 * it posts the listener's onCallback to a handler bound to the main looper.
 */
package com.ralverio.companionutil;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a result to a listener on the main thread.
 */
class CompanionUtilCallbackDeliver {
    private final ICompanionUtilManagerOnCallbackListener listener;
    /**
     * The handler is bound to the main looper when the object is built, so the object can be
     * created on a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    CompanionUtilCallbackDeliver(ICompanionUtilManagerOnCallbackListener listener) {
        this.listener = listener;
    }

    void deliver(final int result) {
        // Without a listener, the result is dropped.
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCallback(result);
            }
        });
    }
}
