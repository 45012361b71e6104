/*
 * Sign-in screen activity that shows its layout and keeps a progress image turning. onStart posts
 * a delayed timer message, and the handler calls rotateProgressImage, whose override posts the
 * next message. The image therefore turns once per PROGRESS_TIMER until onStop or onDestroy
 * removes the pending messages. The cancel button ends the flow through finishResult with a null
 * result and zero codes.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * CompanionUtilSDKのActivityサブクラス
 *
 */
public class CompanionUtilAuthorizeActivity extends CompanionUtilAuthorizeBaseActivity {
	private static final String TAG = CompanionUtilAuthorizeActivity.class.getSimpleName();

    private static final int MSG_PROGRESS_TIMER = 1;
    private final MyHandler mHandler = new MyHandler(this);

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CompanionUtilLogUtil.v(TAG, "onCreate called");

		// Reset on every creation, including a re-creation, before the base class's onCreate runs.
		CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(false);

		super.onCreate(savedInstanceState);

		setStatusBarColor();

		updateView();
	}

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");

		// Inflates the layout again so its resources match the new configuration.
		updateView();
	}

	private void updateView() {
		this.setContentView(R_layout("companionutil_layout_activity_signin"));
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the timer loop while the activity is not visible; onStart starts it again.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		CompanionUtilLogUtil.v(TAG, "onStart called");
		super.onStart();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		CompanionUtilLogUtil.v(TAG, "onDestroy called");
		super.onDestroy();
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/**
	 * クローズボタン押下時の処理
	 *
	 * @param v
	 *            コールバック時に取得されるView
	 */
	public void onButtonCancelClick(View v) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		finishResult(null, 0, 0, 0);
	}

    @Override
    protected void rotateProgressImage() {
        super.rotateProgressImage();
        // Posting again after each rotation is what keeps the loop going; without it the image
        // would turn only once.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    private static class MyHandler extends Handler {

        /**
         * The activity is held weakly, so a queued message does not keep a destroyed activity in
         * memory.
         */
        private final WeakReference<CompanionUtilAuthorizeActivity> mActivity;

        private MyHandler(CompanionUtilAuthorizeActivity activity) {
            mActivity = new WeakReference<CompanionUtilAuthorizeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CompanionUtilAuthorizeActivity activity = mActivity.get();
            // The tick is dropped when the activity is gone or finishing, and since nothing posts
            // again, the loop ends there.
            if (null == activity || activity.isFinishing()) {
                return ;
            }

            switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
            }
        }

    }
}
