/*
 * Base for Android handlers that dispatch messages to an activity held only through a weak
 * reference, so a pending handler does not keep it alive.
 */
package com.ralverio.knowledge;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class ReceiveHandler extends Handler {
    @Override
    public abstract void handleMessage(Message msg);

    protected final WeakReference<Activity> mActivity;

    public ReceiveHandler(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }
}
