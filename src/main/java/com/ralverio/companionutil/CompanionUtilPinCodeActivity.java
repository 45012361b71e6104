/*
 * Runs the PIN entry and login step of a session that CompanionUtilSessionService holds. onCreate
 * binds the service, and the first screen appears only once onServiceConnected has fetched the
 * server data. An 8-character PIN is put in the account store, the login command is sent, and a
 * 60-second timer is armed. The service's callbacks and the timer pass through MyHandler into
 * onLoginResult, which succeeds, hands off to the pass code activity, offers a retry, or finishes
 * with an error. mState picks the layout, and every exit goes through finishResult or finish,
 * which set STATE_TERMINATE.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity implements
		ICompanionUtilSessionServiceCallback {

	private static final String TAG = CompanionUtilPinCodeActivity.class
			.getSimpleName();

	// Constants
	static final String KEY_ERROR_DETAIL = "errorDetail";

	/**
	 * 60 000 ms. When this expires, onLoginTimeout feeds the synthetic result 2051 into
	 * onLoginResult, the same path a socket close takes.
	 */
	private static final int LOGIN_TIMEOUT = 60 * 1000;

	/**
	 * Values of mState. STATE_LOGIN_ERROR and STATE_TERMINATE keep whatever layout is already on
	 * screen.
	 */
	protected static final int STATE_ENTER_PINCODE = 0;
	protected static final int STATE_LOGIN_PROCESSING = 1;
	protected static final int STATE_LOGIN_ERROR = 2;
	protected static final int STATE_TERMINATE = 3;

	/**
	 * Message codes for MyHandler. The first and third come from service callbacks, the second
	 * from the login timer.
	 */
	private static final int MSG_RESULT_LOGIN = 1;
	private static final int MSG_LOGIN_TIMER = 2;
	private static final int MSG_SOCKET_CLOSE = 3;

	private static final float ALPHA_DISABLE = 0.4f;
	private static final float ALPHA_ENABLE = 1.0f;

	/**
	 * isValidInputText checks only this length, so the Done button and submission need exactly 8
	 * characters of any kind.
	 */
	private static final int VALID_PINCODE_LENGTH = 8;

	/**
	 * Survives layout rebuilds, so a rotation restores typed text. The retry dialog clears it.
	 */
	private String mInputPincode = "";

	/**
	 * Non-null while an error dialog is up, which stops a second dialog from opening over it.
	 */
	private CompanionUtilAlertDialog mLoginFailDialog;

	// Member Variables
	private ICompanionUtilSessionService mSessionServiceIf;
	/**
	 * Set in onServiceConnected. The entry and processing states read its name, so they must not
	 * be entered before the connection.
	 */
	private CompanionUtilServerData mServerData = null;

	/**
	 * Stays -1 until the service connects and the first layout is built.
	 */
	protected int mState = -1;

	// Layout Parameters
	private EditText mEditText;
	private Button mButtonDone;
	/**
	 * Non-null only while the processing layout is shown. Each path that leaves that layout
	 * releases it with onDestroy.
	 */
	protected CompanionUtilAdjustProgressHorizontalView mProgressView;

	/**
	 * Detail code passed back with an error result. The fatal dialog's buttons read it after it is
	 * set.
	 */
	private int mErrorDetail;

	/**
	 * Static handler with a weak reference, so delayed messages cannot keep a destroyed activity
	 * alive.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Decides whether an unlisted login error finishes at once or first shows a dialog.
	 */
	private boolean isSystemCompanion = false;

	/**
	 * Read by the posted runnable in onWindowFocusChanged, so the keyboard shows only if focus is
	 * still held when it runs.
	 */
	private boolean mHasFocus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No content view is set here. The screen stays empty until the service connection builds
		// the entry layout.
		super.onCreate(savedInstanceState);

		// to remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setStatusBarColor();

		int info = CompanionUtilStoreApplicationInfo.getInstance().getInfo();
		// Zero in the low four bits marks a system companion. For example, 0x20 & 0xf is 0, which
		// gives true, and 0x21 & 0xf is 1, which gives false.
		if ((info & 0xf) == 0) {
			this.isSystemCompanion = true;
		} else {
			this.isSystemCompanion = false;
		}

		Intent it = new Intent(this, CompanionUtilSessionService.class);
		// The rest of the setup continues in mConnection.onServiceConnected.
		this.bindService(it, mConnection, Service.BIND_AUTO_CREATE);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The keyboard is hidden before the layout is rebuilt, because the old EditText's window
		// token is about to go away.
		if (mState == STATE_ENTER_PINCODE) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					mEditText.getWindowToken(), 0);
		}

		// Rebuilds the layout of the current state for the new configuration. In the entry state,
		// prevState already equals the state, so the keyboard is not forced open again.
		stateTransition(mState);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;

		final Handler h = new Handler();
		// The runnable goes on the queue so it runs after focus handling finishes, and it checks
		// focus and state again when it runs.
		Message mWindowFocusMsg = Message.obtain(h, new Runnable() {
			public void run() {
				if (mHasFocus && (mState == STATE_ENTER_PINCODE)) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(mEditText,
							InputMethodManager.SHOW_FORCED);
				}
			}
		});
		h.sendMessage(mWindowFocusMsg);
	}

	public void onButtonCancelClick(View view) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

		// A non-OK result, so finishResult also sends the force-close command to the service.
		finishResult(Activity.RESULT_CANCELED);
	}

	public void onButtonSendClick(View view) {
		CompanionUtilLogUtil.d(TAG, "onButtonSendClick");

		onInputTextDone();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret_flag = false;
		// Back is taken on key-down and cancels the flow. Key-up and other keys go through the
		// normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finishResult(Activity.RESULT_CANCELED);
				ret_flag = true;
			} else {
				ret_flag = super.dispatchKeyEvent(event);
			}
		} else {
			ret_flag = super.dispatchKeyEvent(event);
		}

		return ret_flag;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mEditText != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					mEditText.getWindowToken(), 0);
		}

		// The login timer is cleared only when the activity is finishing. A plain pause leaves it
		// running.
		if (isFinishing() == true) {
			mHandler.removeMessages(MSG_LOGIN_TIMER);
		}
	}

	protected void onStop() {
		super.onStop();
		if (mProgressView != null) {
			// Stops the progress view's work while the activity is not visible. onStart restarts
			// it.
			mProgressView.onStop();
		}
	}

	protected void onStart() {
		super.onStart();
		if (mProgressView != null) {
			mProgressView.onStart();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSessionServiceIf != null) {

			// Unregisters before unbinding, so the service stops calling back into a destroyed
			// activity.
			mSessionServiceIf.unregisterCallback(this);
			this.unbindService(mConnection);
			mSessionServiceIf = null;
		}

		// Drops any pending results, timeouts or socket-close messages so none run after
		// destruction.
		mHandler.removeMessages(MSG_RESULT_LOGIN);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_SOCKET_CLOSE);
        if (mProgressView != null) {
            mProgressView.onDestroy();
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CompanionUtilLogUtil.i(TAG, "X:" + event.getX() + ",Y:" + event.getY());

		// A touch outside the field closes the keyboard, but only while the PIN is being entered.
		if (mState == STATE_ENTER_PINCODE) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					mEditText.getWindowToken(), 0);
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void finish() {
		// finishResult and the pass code hand-off set STATE_TERMINATE first, so this block runs
		// only for other callers of finish(). Only those send the force-close command here.
		if (mState != STATE_TERMINATE) {
			stateTransition(STATE_TERMINATE);
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}
		super.finish();
	}

	//
	// definition of ICompanionUtilSessionServiceCallback method
	//
	/**
	 * A callback method notifies the result of service command.
	 * 
	 * @param cmd
	 *            send command id
	 * @param result
	 *            result data
	 * 
	 */
	public void onResultReady(int cmd, Object result) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");

		// Hands the callback to MyHandler, which was created on the main thread, so results are
		// processed there. Only login results and socket closes are passed on. Every other
		// command is ignored.
		Message msg = mHandler.obtainMessage();
		switch (cmd) {
		case CompanionUtilSessionService.CALLBACK_LOGIN_RESULT: {
			msg.what = MSG_RESULT_LOGIN;
			msg.obj = result;
			mHandler.sendMessage(msg);
			break;
		}
		case CompanionUtilSessionService.CALLBACK_SOCKET_CLOSED: {
			msg.what = MSG_SOCKET_CLOSE;
			msg.obj = result;
			mHandler.sendMessage(msg);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only the entry and processing states inflate a layout. Other states leave the current view
	 * in place.
	 */
	protected void setMyContentView(int state) {
		if (state == STATE_ENTER_PINCODE) {
			setContentView(R_layout("companionutil_layout_activity_pincode_input"));

            // The entry layout has no progress view, so the old one is released and the field is
            // cleared.
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }

		}
		else if (state == STATE_LOGIN_PROCESSING) {
			setContentView(R_layout("companionutil_layout_activity_login_processing"));
			// A rebuild in place, as on rotation, releases the progress view it replaces.
			if (mProgressView != null) {
				mProgressView.onDestroy();
			}
			// Takes the progress view from the newly inflated processing layout.
			mProgressView = (CompanionUtilAdjustProgressHorizontalView)findViewById(
					R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
		}
	}

	protected void setMyOnSoftKeyShownListener() {
		// Lets the layout report the keyboard height, so mListener can shift the message block.
		CompanionUtilSoftKeyListenerLinearLayout pinCodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(R_id("com_ralverio_companionutil_id_pincode_linear_layout"));
		pinCodeInputLinearLayout
				.setListener(mListener);
	}

	private void stateTransition(int state) {
		int prevState = mState;
		// mState is set before the layout is built, so listeners and callbacks started during the
		// build see the new state.
		mState = state;

		switch (state) {
		case STATE_ENTER_PINCODE: {
			setMyContentView(state);

			TextView tv = (TextView) findViewById(R_id("com_ralverio_companionutil_id_pincode_input_title_text"));
			tv.setText(mServerData.getName());

			mEditText = (EditText) findViewById(R_id("com_ralverio_companionutil_id_pincode_edit_text"));
			// The stored text is restored and the cursor put at its end. The watcher is added
			// afterwards, so it misses this setText, and the Done button state is set by hand
			// below.
			mEditText.setText(mInputPincode);
			mEditText.setSelection(mInputPincode.length());
			mEditText.setOnEditorActionListener(new PincodeEditorAction());
			mEditText.addTextChangedListener(new PincodeTextWatcher());

			mButtonDone = (Button) findViewById(R_id("com_ralverio_companionutil_id_send_button"));

			if (isValidInputText(mInputPincode)) {
				mButtonDone.setAlpha(ALPHA_ENABLE);
				mButtonDone.setEnabled(true);
			} else {
				mButtonDone.setAlpha(ALPHA_DISABLE);
				mButtonDone.setEnabled(false);
			}
			mEditText.requestFocus();

			tv.setText(mServerData.getName());
			// The title view must be a CompanionUtilAdjustHeaderTextView. resize runs after the
			// text is set.
			CompanionUtilAdjustHeaderTextView myTextView = (CompanionUtilAdjustHeaderTextView)tv;
			myTextView.resize();

			setMyOnSoftKeyShownListener();

			// The keyboard is forced open only when coming from another state, not on an in-place
			// rebuild.
			if (prevState != STATE_ENTER_PINCODE) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(mEditText,
						InputMethodManager.SHOW_FORCED);
			}
			break;
		}
		case STATE_LOGIN_PROCESSING: {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the EditText of the entry layout that is about to be replaced, so the keyboard
			// closes before the switch.
			inputMethodManager.hideSoftInputFromWindow(
					mEditText.getWindowToken(), 0);

			setMyContentView(state);

			TextView tv = (TextView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_title_text"));
			tv.setText(mServerData.getName());

			// The view may be null if the layout lacks it. Otherwise it is reset, shown and
			// started.
			if (mProgressView != null) {
				mProgressView.initialize();
				mProgressView.setVisibility(View.VISIBLE);
				mProgressView.onStart();
			}

			break;
		}
		case STATE_LOGIN_ERROR: {

            // The processing screen stays visible behind the error dialog, but its progress view
            // is released.
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }

			break;
		}

		case STATE_TERMINATE: {

            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
			break;
		}

		default:
			// An unknown state ends in STATE_TERMINATE without changing the layout.
			mState = STATE_TERMINATE;
			break;
		}
	}

	//
	// Each events
	//

	private void onInputTextDone() {
		// Works only in the entry state. requestLogin leaves that state at once, so a second Done
		// or Enter is ignored.
		if ((mEditText != null) && (mState == STATE_ENTER_PINCODE)) {
			String pinCode = mEditText.getText().toString();
			if (isValidInputText(pinCode)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
				// Locks the field while the login runs.
				mEditText.setEnabled(false);
				mEditText.setFocusable(false);
				requestLogin(pinCode);
			}
		}
	}

	private void onLoginResult(final Object o) {
		CompanionUtilPacketLoginResult result_login = (CompanionUtilPacketLoginResult) o;
		final int result = result_login.getResult();

		// Results are accepted only during processing, except 2051, which gets through in any
		// state but terminate. For example, a socket close while the retry PIN is being typed
		// reaches the default branch.
		if (mState == STATE_TERMINATE
				|| !(mState == STATE_LOGIN_PROCESSING || result == 2051)) {
			return;
		}

		// Cancels the pending timeout, so one login gives at most one handled result from the
		// timer.
		mHandler.removeMessages(MSG_LOGIN_TIMER);

		switch (result) {
		// Result codes split four ways: 0 succeeds, 22 hands off, 23 and 26 allow a retry, and any
		// other code fails.
		case 0: {

			// Success records the server guid and finishes with RESULT_OK. finishResult sends
			// the force-close command only for other result codes.
			CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
			finishResult(Activity.RESULT_OK);
			
			break;
		}
		case 22: {
			{
				Intent intent = new Intent(this,
						CompanionUtilPassCodeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// FORWARD_RESULT passes this activity's caller on to the pass code activity, which
				// then answers in its place. STATE_TERMINATE is set before finish() so the force-close
				// command is not sent.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				this.startActivity(intent);
				stateTransition(STATE_TERMINATE);
				finish();
			}
			break;
		}
		case 23:
		case 26: {
			// These two codes let the user enter the PIN again.
			showLoginErrorRetry(result);
			break;
		}
		default: {
			// A system companion finishes with the raw result as the detail. The dialog path
			// stores the value converted by convertErrorCode.
			if (this.isSystemCompanion == true) {
				// System Companion APP
				mErrorDetail = result;
				finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
			} else {
				// Not System Companion APP
				showLoginError(result);
			}

			break;
		}
		}
	}

	private void onLoginTimeout() {
		// Builds the synthetic result 2051, with 0 as its second argument, so a timeout takes the
		// same path as a failed login.
		CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(
				2051, 0);
		onLoginResult(result);
	}

	private void onSocketDisconnected() {
		CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(
				2051, 0);
		onLoginResult(result);
	}

	//
	// Each functions
	//
	private void requestLogin(String pincode) {
		// Switches to processing before the command is sent, so the result that comes back passes
		// the state check in onLoginResult.
		stateTransition(STATE_LOGIN_PROCESSING);

		CompanionUtilStoreAccount store = CompanionUtilStoreAccount
				.getInstance();
		// The PIN goes to the shared account store, and the login command itself carries a null
		// argument. The pass code is reset to an empty string.
		store.setPinCode(pincode);
		store.setPassCode("");

		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, null);

		// The timeout is armed only after the login command has been sent.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER),
				LOGIN_TIMEOUT);
	}

	private void showLoginErrorRetry(int result) {
		// An open dialog means an error is already shown, so a later result does nothing.
		if (mLoginFailDialog == null) {
			stateTransition(STATE_LOGIN_ERROR);

			String error = CompanionUtilLogUtilErrorString.getStringForLogin(
					this, result);
			// Code 23 replaces the looked-up message with the wrong-number text.
			if (result == 23) {
				error = getResources()
						.getString(
								R_string("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
			}
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			mLoginFailDialog = new CompanionUtilAlertDialog(
					CompanionUtilPinCodeActivity.this);
			mLoginFailDialog.setMessage(error);
			mLoginFailDialog.setPositiveButton(getResources().getString(
					R_string("com_ralverio_companionutil_msg_ok")),
					new View.OnClickListener() {
						public void onClick(View v) {
							// OK and cancel both clear the stored PIN, free the dialog slot and
							// return to an empty entry screen.
							mInputPincode = "";
							mLoginFailDialog = null;
							stateTransition(STATE_ENTER_PINCODE);
						}
					});
			mLoginFailDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mInputPincode = "";
							mLoginFailDialog = null;
							stateTransition(STATE_ENTER_PINCODE);
						}
					});
			// Skips showing the dialog once the activity is finishing.
			if (!CompanionUtilPinCodeActivity.this.isFinishing()) {
				mLoginFailDialog.show();
			}
		}
	}

	/**
	 * Unlike the retry dialog, both ways out of this dialog end the activity with
	 * ERROR_SESSION_FAILED and the converted detail.
	 */
	private void showLoginError(int result) {
		if (mLoginFailDialog == null) {
			stateTransition(STATE_LOGIN_ERROR);

			String error = CompanionUtilLogUtilErrorString.getStringForLogin(
					this, result);
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);

			mLoginFailDialog = new CompanionUtilAlertDialog(
					CompanionUtilPinCodeActivity.this);
			mLoginFailDialog.setMessage(error);
			mLoginFailDialog.setPositiveButton(getResources().getString(
					R_string("com_ralverio_companionutil_msg_ok")),
					new View.OnClickListener() {
						public void onClick(View v) {
							finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
						}
					});
			mLoginFailDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
						}
					});
			if (!CompanionUtilPinCodeActivity.this.isFinishing()) {
				mLoginFailDialog.show();
			}
		}
	}

	//
	// EditText Listener
	//
	private boolean isValidInputText(String pinCode) {
		boolean valid = false;
		// For example, null or "1234567" is invalid and "12345678" is valid.
		if ((pinCode != null) && (pinCode.length() == VALID_PINCODE_LENGTH)) {
			valid = true;
		}

		return valid;
	}

	private void finishResult(int resultCode) {
		// Results with no error detail report 0.
		finishResult(resultCode, 0);
	}

	private void finishResult(int resultCode, int errorDetail) {
		// Guarded by state so setResult and finish() run only once. The state is set first so
		// finish() skips its own force-close command.
		if (mState != STATE_TERMINATE) {
			CompanionUtilLogUtil.i(TAG, "finishResult");
			stateTransition(STATE_TERMINATE);

			// Any result other than RESULT_OK, including a cancel, tells the service to
			// force-close the session.
			if (resultCode != Activity.RESULT_OK && mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}

			Intent data = new Intent();
			Bundle bundle = new Bundle();
			// The caller reads the detail under KEY_ERROR_DETAIL, and it is 0 when there is none.
			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			data.putExtras(bundle);
			setResult(resultCode, data);
			finish();
		}
	}

	private class PincodeEditorAction implements EditText.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean done = false;

			CompanionUtilLogUtil.d(TAG, "onEditorAction:actionId = "
					+ actionId
					+ " event = "
					+ (event == null ? "null" : event));

			// Submits on the Enter key or on any IME action other than IME_NULL, and reports the
			// event as handled. Invalid input is then ignored inside onInputTextDone.
			if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					|| (actionId != EditorInfo.IME_NULL)) {
				CompanionUtilLogUtil
						.d(TAG, "onEditorAction check");
				onInputTextDone();
				done = true;
			}
			return done;
		}
	}

	private class PincodeTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());

			// Keeps mInputPincode in step with the field, so a rebuild restores it and the Done
			// button follows its length.
			mInputPincode = s.toString();

			if (isValidInputText(mInputPincode)) {
				mButtonDone.setAlpha(ALPHA_ENABLE);
				mButtonDone.setEnabled(true);
			} else {
				mButtonDone.setAlpha(ALPHA_DISABLE);
				mButtonDone.setEnabled(false);
			}
		}
	}

	//
	// Service Connection
	//
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");

			// The binder is cast to the service's own binder class, so this works only for a
			// local, same-process bind.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();

			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");

			} else {
				mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);

				// The server data must be present before the entry layout can show its name.
				mServerData = mSessionServiceIf.getServerData();

				if (mServerData != null) {
					stateTransition(STATE_ENTER_PINCODE);
				} else {
					CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
					// Without server data, no screen is built and the activity finishes with an
					// internal error detail.
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

			// Once this reference is cleared, MyHandler drops every later message, because it
			// needs a live service.
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
				mSessionServiceIf = null;
			}
		}

	};

	//
	// Handler
	//
	private static class MyHandler extends Handler {

		/**
		 * Weak, so the 60-second delayed timer message does not hold the activity.
		 */
		private final WeakReference<CompanionUtilPinCodeActivity> mActivity;

		public MyHandler(CompanionUtilPinCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPinCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			CompanionUtilPinCodeActivity activity = mActivity.get();
			// Drops the message if the activity is gone, is finishing or has lost the service.
			if ((activity != null) && (!activity.isFinishing())
					&& (activity.mSessionServiceIf != null)) {
				switch (msg.what) {
				case MSG_RESULT_LOGIN: {
					activity.onLoginResult(msg.obj);
					break;
				}
				case MSG_LOGIN_TIMER: {
					activity.onLoginTimeout();
					break;
				}
				case MSG_SOCKET_CLOSE: {

					activity.onSocketDisconnected();
					break;
				}
				}
			}
		}
	}

	//
	// Listener
	//
	private final CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
		public void onSoftKeyShown(int viewHeight) {
			// Reacts only in the entry state, where the message block exists.
			if (mState == STATE_ENTER_PINCODE) {
				LinearLayout ll = (LinearLayout) findViewById(R_id
						("com_ralverio_companionutil_id_pincode_message_linear_layout"));
				int layoutHeight = ll.getHeight();

				CompanionUtilLogUtil.d(TAG,
						"### onSoftKeyShownListener: [layoutHeight]"
								+ layoutHeight + " [viewHeight]" + viewHeight);

				// A block taller than the space left moves up through a negative top padding. For
				// example, a height of 500 with 320 left gives a top padding of -180.
				if (layoutHeight > viewHeight) {
					int left = ll.getPaddingLeft();
					int right = ll.getPaddingRight();
					int bottom = ll.getPaddingBottom();
					int top = viewHeight - layoutHeight;
					// Padding is set only when it changes, which avoids another layout pass.
					if (top != ll.getPaddingTop()) {
						ll.setPadding(left, top, right, bottom);
					}
				} else {
					// When the block fits, its padding resets to zero.
					ll.setPadding(0, 0, 0, 0);
				}
			}
		}
	};

}
