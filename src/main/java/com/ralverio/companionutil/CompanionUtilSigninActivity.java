/*
 * Shows the sign-in screen and drives a timer for its progress image. onStart queues a delayed
 * handler message, the handler calls rotateProgressImage, and that override queues the next
 * message, so the base class's rotation runs every PROGRESS_TIMER. The chain stops when onStop or
 * onDestroy drops the pending message, or when the activity is finishing or gone. The cancel
 * button ends the screen with RESULT_CANCELED.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The sign-in screen: signs in with the sign-in page and returns SigninData.
 */
public class CompanionUtilSigninActivity extends CompanionUtilSigninBaseActivity {
    private static final String TAG = CompanionUtilSigninActivity.class.getSimpleName();

    private static final int MSG_PROGRESS_TIMER = 1;
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate called");
        // This runs before super.onCreate, so any read of the shared flag during the base class's
        // setup already sees false.
        CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(false);
        super.onCreate(savedInstanceState);
        setStatusBarColor();
        updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This is called instead of a restart when the activity handles the change itself, so the
        // layout is inflated again to pick up resources for the new configuration.
        updateView();
    }

    private void updateView() {
        setContentView(R_layout("companionutil_layout_activity_signin"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Dropping any queued tick first means a stop and start cycle never leaves two timer
        // chains running at once.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    public void onButtonCancelClick(View v) {
        finishResult(RESULT_CANCELED, 0, 0);
    }

    @Override
    protected void rotateProgressImage() {
        super.rotateProgressImage();
        // Each tick queues the next one; together with onStart this forms a self-repeating chain
        // with one message in flight.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninActivity> mActivity;

        private MyHandler(CompanionUtilSigninActivity activity) {
            // A weak reference keeps a queued message from holding a destroyed activity reachable.
            mActivity = new WeakReference<CompanionUtilSigninActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = mActivity.get();
            // The rotation is skipped once the activity is collected or finishing, and because
            // nothing new is queued the chain ends there.
            if (activity != null && !activity.isFinishing() && msg.what == MSG_PROGRESS_TIMER) {
                activity.rotateProgressImage();
            }
        }
    }
}
