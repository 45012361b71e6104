package com.ralverio.companionutil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Transparent signin activity that performs signin in the background.
 */
public class CompanionUtilSigninTransparentActivity extends CompanionUtilSigninBaseActivity {

	private static final String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();

	/** Message used to rotating the progress image. */
	private static final int MSG_PROGRESS_TIMER = 1;

	/** The handler. */
	@SuppressWarnings("FieldCanBeLocal")
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Flag indicating whether to show loading.<br>
	 * True is display, False is not display.
	 */
	private boolean mShowIndicator = false;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		CompanionUtilLogUtil.v(TAG, "onCreate called");

		/* Set background flag */
		CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(true);

		// The background flag is set before super.onCreate, so anything the base class does during
		// creation already sees it.
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final int sloganId = intent.getIntExtra("type", 0);
		final boolean hasStatusBarColor = intent.getBooleanExtra("hasStatusBarColor", false);

		if(hasStatusBarColor){
			setStatusBarTransparentColor();
		}

		// Only type 0, which is also the value when the extra is absent, gets the layout and
		// indicator. For any other type mShowIndicator stays false, so the first timer tick ends
		// the rotation loop.
		if (sloganId == 0){

			/* Set show loading flag */
			mShowIndicator = true;

			/* Set main layout */
			setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {

		CompanionUtilLogUtil.v(TAG, "onStart called");

		super.onStart();

		// Clears any queued tick before posting, so repeated onStart calls never run two
		// self-rescheduling timers at once.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {

		super.onStop();

		/* Stop timer */
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		CompanionUtilLogUtil.v(TAG, "onDestroy called");

		super.onDestroy();

		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/**
	 * Called when new Intent is passed to the Activity.
	 *
	 * @see android.app.Activity#onNewIntent(Intent)
	 */
	@Override
	protected void onNewIntent(final Intent intent) {

		CompanionUtilLogUtil.v(TAG, "onNewIntent called");

		super.onNewIntent(intent);
	}

	/**
	 * Rotate image
	 */
	@Override
	protected void rotateProgressImage() {

		// Each tick schedules the next one 40 ms later, about 25 rotations per second. The loop
		// runs only while the indicator flag is set.
		if (mShowIndicator) {
			super.rotateProgressImage();
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		}
	}

	/**
	 * Perform signin.
	 */
	@Override
	protected void doSignin() {
		try {
			// Request code 262 takes the another-user path. Every other code signs in through
			// OAuth with no display.
			switch (mRequestCode) {
				case 262: {
					doSigninAsAnotherUserProcess();
				}
				break;
				default: {
					doSigninProcessWithNoDisplay();
				}
				break;
			}
		} catch (final ActivityNotFoundException e) {
			// A missing target activity is reported as PSN error 0 and never propagates out of
			// doSignin.
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
			setPsnError(0);
			onErrorOccurred(false);
		}
	}

	/**
	 * Perform Signin Process.
	 */
	@Override
	protected void doSigninProcess() {
		// Request code 264 finishes with a result and launches nothing. Any other code hands off
		// with request code 261 and closes this activity.
		switch (mRequestCode) {
			case 264: {
				finishResult(CompanionUtilResult.ERROR_ACCOUNT_INFO_INPUT_NEEDED, CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC, 0);
			}
			break;
			default: {
				/* Set mode to UNKNOWN */
				mMode = Mode.UNKNOWN;
				/* Launch login activity */
				launchActivity(261);
				finish();
			}
			break;
		}
	}

	/**
	 * Perform Signin Process with no display.
	 */
	private void doSigninProcessWithNoDisplay() {
		/* Set OAuth mode */
		mMode = Mode.OAUTH;
		/* Signin Process for OAuth */
		mOAuthClient.signinWithNoDisplay(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(), mSigninCallback, mSigninExceptionCallback);
	}

	/**
	 * Perform Signin as another user Process.
	 */
	@Override
	protected void doSigninAsAnotherUserProcess() {
		switch (mRequestCode) {
			case 264: {
				finishResult(CompanionUtilResult.ERROR_ACCOUNT_INFO_INPUT_NEEDED, CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC, 0);
			}
			break;
			default: {
				/* Set mode to UNKNOWN */
				mMode = Mode.UNKNOWN;
				/* Launch sign in as another user activity */
				launchActivity(262);
				finish();
			}
			break;
		}
	}

	/**
	 * Launch login activity.
	 *
	 * @param requestCode Request code to start activity.
	 */
	private void launchActivity(final int requestCode) {
		Intent intent;
		intent = new Intent(this, CompanionUtilSigninActivity.class);
		// With FORWARD_RESULT, CompanionUtilSigninActivity's result goes to whoever started this
		// activity. That is what lets this one finish right after launching.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtra("request_code", requestCode);
		startActivity(intent);
	}

	/**
	 * <p>
	 * Handler to process the rotation of progress image.
	 * </p>
	 */
	private static class MyHandler extends Handler {

		/**
		 * Held weakly so queued timer messages do not keep a destroyed activity alive.
		 */
		private final WeakReference<CompanionUtilSigninTransparentActivity> mActivity;

		/**
		 * Constructor.
		 *
		 * @param activity Activity which is referred from the handler.
		 */
		public MyHandler(final CompanionUtilSigninTransparentActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {

			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			final CompanionUtilSigninTransparentActivity activity = mActivity.get();

			// Ticks arriving after the activity is collected or finishing are dropped, which stops
			// the loop.
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
					case MSG_PROGRESS_TIMER: {
						activity.rotateProgressImage();
					}
					break;
					default:
					break;
				}
			}
		}
	}
}
