/*
 * Tries to authorize without showing UI and hands off to CompanionUtilAuthorizeActivity when UI is
 * needed. It marks sign-in as background, shows a spinner layout only for type 0, and animates it
 * with a handler timer. For request codes 265 and 267 it uses authorizeWithNoDisplay. When the
 * base callback asks for the interactive or another-user flow, it launches
 * CompanionUtilAuthorizeActivity with request code 265 or 266 and finishes, forwarding its result
 * target.
 */
package com.ralverio.companionutil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CompanionUtilAuthorizeTransparentActivity extends CompanionUtilAuthorizeBaseActivity {
    private static final String TAG = CompanionUtilAuthorizeTransparentActivity.class.getSimpleName();

    private static final int MSG_PROGRESS_TIMER                  = 1;

    private boolean mShowIndicator = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate called");

        // Set before super.onCreate, which binds the service whose connection starts
        // authorization.
        CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(true);
        super.onCreate(savedInstanceState);

        int type = getIntent().getIntExtra("type", 0);
        boolean setColorForStatusBar = getIntent().getBooleanExtra("hasStatusBarColor", false);

        if (setColorForStatusBar) {
            // make the status bar transparent
            setStatusBarTransparentColor();
        }

        // Only type 0 gets a layout and spinner; for other types rotateProgressImage does nothing,
        // so the timer stops after its first tick.
        if (type == 0) {
            mShowIndicator = true;
            setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
        }
    }

    @Override
    protected void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart called");
        super.onStart();

        // Starts the spinner timer, which re-posts itself from rotateProgressImage. Ticks 40 ms
        // apart at 12 degrees each give one full turn every 30 frames, about 1.2 seconds.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    /**
     * Stop the progress timer.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Dropping pending ticks stops the animation while the activity is hidden, and onStart
        // restarts it.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy called");
        super.onDestroy();

        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CompanionUtilLogUtil.v(TAG, "onNewIntent called");
        super.onNewIntent(intent);
    }

    @Override
    protected void rotateProgressImage() {
        if (mShowIndicator) {
            super.rotateProgressImage();

            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    /**
     * Same as the base dispatch, except that codes other than 266 use the no-display
     * authorization.
     */
    protected void doAuthorize() {
        try {
            switch (mRequestCode) {
                case 266:
                    doAuthorizeAsAnotherUserProcess();
                    break;
                case 265:
                case 267:
                default:
                    doAuthorizeProcessWithNoDisplay();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    /**
     * Instead of starting interactive OAuth here, launches the full activity with code 265 and
     * finishes; both branches are identical. Setting UNKNOWN keeps terminate from cancelling the
     * OAuth client as this activity finishes.
     */
    protected void doAuthorizeProcess() {
        switch (mRequestCode) {
            case 265:
            case 267:
                mMode = Mode.UNKNOWN;
                launchActivity(265);
                finish();
                break;
            default:
                mMode = Mode.UNKNOWN;
                launchActivity(265);
                finish();
                break;
        }
    }

    private void doAuthorizeProcessWithNoDisplay() {
        mMode = Mode.AUTH;

        mOAuthClient.authorizeWithNoDisplay(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(), mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    /**
     * Overrides the base version, so a digest mismatch or a sign-out from the dialog also hands
     * off, with code 266, instead of re-authorizing here.
     */
    protected void doAuthorizeAsAnotherUserProcess() {
        switch (mRequestCode) {
            case 265:
            case 267:
                mMode = Mode.UNKNOWN;
                launchActivity(266);
                finish();
                break;
            default:
                mMode = Mode.UNKNOWN;
                launchActivity(266);
                finish();
                break;
        }

    }
    
    private void launchActivity(int requestCode) {
        Intent launchIntent = new Intent(this, CompanionUtilAuthorizeActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to the launched
        // activity, so its setResult reaches this activity's caller.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        launchIntent.putExtra("request_code", requestCode);

        startActivity(launchIntent);
    }


    /**
     * Handler class for {@link com.ralverio.companionutil.CompanionUtilAuthorizeTransparentActivity#
     * MSG_PROGRESS_TIMER}
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Holds the activity weakly so pending ticks do not keep it alive, and ignores ticks once the
     * activity is gone or finishing.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilAuthorizeTransparentActivity> mActivity;
        public MyHandler(CompanionUtilAuthorizeTransparentActivity activity) {
            mActivity = new WeakReference<CompanionUtilAuthorizeTransparentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            CompanionUtilAuthorizeTransparentActivity tmpActivity = mActivity.get();
            if (tmpActivity != null) {
                if (!tmpActivity.isFinishing()) {
                    switch (msg.what) {
                        case MSG_PROGRESS_TIMER:
                            tmpActivity.rotateProgressImage();
                            break;
                        default:
                    }
                }
            }
        }
    }
}
