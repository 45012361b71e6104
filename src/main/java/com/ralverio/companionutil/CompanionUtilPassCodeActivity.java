/*
 * Shows a four-field passcode screen for a server, sends the entered code to a bound session
 * service as a login command, and returns the outcome to the caller as an activity result with an
 * error detail extra. Binding in onCreate leads to onServiceConnected, which registers this
 * activity as the service callback, reads the server data and only then enters the passcode state.
 * After that, every screen change goes through stateTransition and is recorded in mState. Service
 * callbacks, the login timer, socket closes and layout rebuilds are all queued as messages on one
 * handler, so their handling runs on that handler's thread. finishResult and finish both move to
 * STATE_TERMINATE first, which sends the force-close command at most once.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Implements the session service callback so the service can push login results and socket closes
 * back; both arrive through onResultReady.
 */
public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity implements
		ICompanionUtilSessionServiceCallback {
	// 画面の表示状態
	protected static final int STATE_ENTER_PASSCODE = 0;
	protected static final int STATE_LOGIN_PROCESSING = 1;
	protected static final int STATE_LOGIN_ERROR = 2;
	/**
	 * Once mState holds this value, finish, finishResult and onLoginResult ignore further calls.
	 * stateTransition also falls back to it for an unknown state.
	 */
	protected static final int STATE_TERMINATE = 3;
	/**
	 * Extra key under which finishResult stores the error detail; it is 0 for cancel and success.
	 */
	static final String KEY_ERROR_DETAIL = "errorDetail";
	// パスコードの長さ
	private static final int VALID_PASSCODE_LENGTH = 4;
	// ログイン・アプリ起動コマンドのタイムアウト時間.
	private static final int LOGIN_TIMEOUT = 60000;
	// ログイン結果メッセージ.
	private static final int MSG_RESULT_LOGIN = 1;
	/**
	 * MSG_LOGIN_TIMER is posted by requestLogin with a 60000 ms delay. It is removed when a result
	 * is handled, on pause while finishing, and on destroy.
	 */
	private static final int MSG_LOGIN_TIMER = 2;
	private static final int MSG_SOCKET_CLOSE = 3;
	/**
	 * The message's obj carries the state the rebuild was meant for, so a rebuild for a state the
	 * screen has already left is dropped.
	 */
	private static final int MSG_LAYOUT_UPDATE = 4;
	// セッションサービスI/F.
	private ICompanionUtilSessionService mSessionServiceIf;

	// サーバー情報
	private CompanionUtilServerData mServerData = null;
	// 画面の表示状態
	private int mState = -1;
	// エラー詳細
	private int mErrorDetail;

	/**
	 * Set only while the login processing layout is shown. It is released on return to passcode
	 * entry, error or termination, and its onStart, onStop and onDestroy follow the activity
	 * lifecycle.
	 */
	protected CompanionUtilAdjustProgressHorizontalView mProgressView;
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	/**
	 * One slot per field, with 0 meaning empty. The fields themselves show only '*', so these
	 * slots hold the real digits and are written back into new fields whenever the layout is
	 * rebuilt.
	 */
	char[] mInputChars = new char[4];
	private LinearLayout mInstructionLayout;
	/**
	 * Set after a retryable login failure so the warning text replaces the instructions; the first
	 * keystroke clears it through updateWarning.
	 */
	boolean mFailRetry = false;
	private TextView mWarningText;
	private CompanionUtilAlertDialog mLoginFailDialog;
	/**
	 * Holds the activity weakly, so pending delayed messages such as the login timer don't keep a
	 * destroyed activity alive.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * The posted runnable in onWindowFocusChanged reads this field when it runs, so losing focus
	 * before then prevents the keyboard from opening.
	 */
	private boolean mHasFocus = false;
	private boolean mIsSystemCompanion = false;
	/**
	 * Chooses the compact passcode layout. The soft-key listener sets it when the visible height
	 * is too small, and a configuration change resets it.
	 */
	protected boolean mIsSmallLayout = false;
	private CompanionUtilSoftKeyListenerLinearLayout mPasscodeInputLinearLayout;
	private static final String TAG = CompanionUtilPassCodeActivity.class
			.getSimpleName();

	// セッションサービスとの接続を行うハンドラ
	private final ServiceConnection mConnection = new ServiceConnection() {

		/**
		 * サービスとの接続確立時に呼び出される.
		 *
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to the service's own binder type, so the service is expected to
			// run in this process.
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			// サービスI/Fの取得.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			if (mSessionServiceIf == null) {
				// サービスが取得できなければ失敗.
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				// 内部コールバックの登録.
				mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);
				// サーバーデータを取得.
				mServerData = mSessionServiceIf.getServerData();
				// The passcode screen shows the server name, so without server data the activity
				// ends with a session error instead.
				if (mServerData == null) {
					// サーバデータの取得に失敗した場合は致命的エラーで返す
					CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
					return;
				}

				// 画面状態の遷移.
				stateTransition(STATE_ENTER_PASSCODE);
			}
		}

		/**
		 * サービスとの切断確立時に呼び出される.
		 *
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Clearing the interface makes the handler drop all later messages, and makes finish
			// and finishResult skip the force-close command.
			if (mSessionServiceIf != null) {
				// コールバックの登録解除.
				mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
				mSessionServiceIf = null;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setStatusBarColor();

		int applicationInfo = CompanionUtilStoreApplicationInfo
				.getInstance().getInfo();

		// When the low four bits of the stored application info are all zero, a non-retry login
		// failure ends the activity at once with the raw result code instead of showing a dialog.
		if ((applicationInfo & 0xf) == 0) {
			mIsSystemCompanion = true;
		} else {
			mIsSystemCompanion = false;
		}

		// サービスのバインド.
		final Intent serviceIntent = new Intent(this,
				CompanionUtilSessionService.class);
		// No content view is set until the connection callback fires; the passcode layout is first
		// inflated there.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The compact layout is dropped here, and the soft-key listener decides again after the
		// rebuild. The rebuild goes through the handler so it runs after this callback returns.
		mIsSmallLayout = false;
		if (mState == STATE_ENTER_PASSCODE) {
			// Any queued rebuild is replaced by this one, so several changes in a row lead to a
			// single rebuild.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_LAYOUT_UPDATE;
			msg.obj = STATE_ENTER_PASSCODE;
			// removeMessagesは実行中のメッセージをキャンセルできないので、その場合は非同期のタイミング違いで画面を2度更新することになる
			mHandler.removeMessages(MSG_LAYOUT_UPDATE);
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;
		// A new Handler on the calling thread defers the keyboard call until after the focus
		// change. mHasFocus and mState are read when the runnable runs, not now.
		Handler handler = new Handler();
		Message msg = Message.obtain(handler, new Runnable() {
			@Override
			public void run() {
				if (mHasFocus && mState == STATE_ENTER_PASSCODE) {
					showSoftInput();
				}
			}
		});
		handler.sendMessage(msg);
	}

	/**
	 * 画面にイベントが発生した場合に呼び出される.
	 *
	 * @param view
	 *            発生したイベントを持つView
	 */
	public void onButtonCancelClick(View view) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		// 画面状態の遷移.
		finishResult(Activity.RESULT_CANCELED);
	}

	/**
	 * パスコード入力欄エリアがクリックされた際に呼ばれる
	 *
	 * @param v
	 */
	public void onClickPasscodeArea(View v) {
		CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
		showSoftInput();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed and treated as cancel, so the default back handling never runs
		// on this screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 画面状態の遷移.
			finishResult(Activity.RESULT_CANCELED);
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mState == STATE_ENTER_PASSCODE) {
			// 非表示にする.
			hideSoftInput();
		}

		// The pending login timeout is dropped only when the activity is leaving for good. After a
		// plain pause it stays pending.
		if (this.isFinishing()) {
			mHandler.removeMessages(MSG_LOGIN_TIMER);
		}
	}

	/**
	 * 画面の非表示時に呼び出される.
	 *
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (mProgressView != null) {
			mProgressView.onStop();
		}
	}

	/**
	 * 画面の表示時に呼び出される.
	 *
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mProgressView != null) {
			mProgressView.onStart();
		}
	}

	/**
	 * アクティビティの終了時に呼び出される.
	 *
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mProgressView != null) {
			mProgressView.onDestroy();
		}

		// The callback is unregistered before unbinding, so the service stops calling into this
		// destroyed activity.
		if (mSessionServiceIf != null) {
			// コールバックの登録解除.
			mSessionServiceIf.unregisterCallback(this);
			// サービスのアンバインド.
			unbindService(mConnection);
			mSessionServiceIf = null;
		}
		// All four message kinds are removed, so nothing still queued reaches the activity after
		// destroy.
		mHandler.removeMessages(MSG_RESULT_LOGIN);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
		mHandler.removeMessages(MSG_SOCKET_CLOSE);
		mHandler.removeMessages(MSG_LAYOUT_UPDATE);
	}

	/**
	 * アクティビティの終了が要求された場合に呼び出される.
	 *
	 */
	@Override
	public void finish() {
		// This covers finish() calls that do not come through finishResult. The force-close command
		// is still sent once, and the state is marked terminated.
		if (mState != STATE_TERMINATE) {
			// 画面状態の遷移.
			stateTransition(STATE_TERMINATE);

			// Without a connected service there is nothing to close, but the activity still
			// finishes.
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}

		super.finish();
	}


	/**
	 * Dispatches that the result is ready.
	 *
	 */
	@Override
	public void onResultReady(final int api, final Object data) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + api + "]");

		// Results are not handled here. They are posted to mHandler, so onLoginResult runs on the
		// handler's thread whatever thread calls this. For any other api value the obtained
		// message is never sent.
		Message msg = mHandler.obtainMessage();

		switch (api) {
		case CompanionUtilSessionService.CALLBACK_LOGIN_RESULT:
			msg.what = MSG_RESULT_LOGIN;
			msg.obj = data;
			mHandler.sendMessage(msg);
			break;
		case CompanionUtilSessionService.CALLBACK_SOCKET_CLOSED:
			msg.what = MSG_SOCKET_CLOSE;
			msg.obj = data;
			mHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * Runs on each keystroke, but only the first keystroke after a failed attempt changes
	 * visibility, because it clears mFailRetry.
	 */
	private void updateWarning() {
		if (mFailRetry) {
			mFailRetry = false;
			mInstructionLayout.setVisibility(View.VISIBLE);
			mWarningText.setVisibility(View.GONE);
		}
	}

	// 画面の切り替え
	protected void setMyContentView(int newState) {
		// Each call inflates a new layout, so every view field must be looked up again afterward;
		// stateTransition does this for both states.
		if (newState == STATE_ENTER_PASSCODE) {
			if (mIsSmallLayout) {
				setContentView(R_layout("companionutil_layout_activity_passcode_input_small"));
			} else {
				setContentView(R_layout("companionutil_layout_activity_passcode_input"));
			}

			// The progress view belongs to the login processing layout, which has just been
			// replaced, so it is released here.
			if (mProgressView != null) {
				mProgressView.onDestroy();
				mProgressView = null;
			}
		} else if (newState == STATE_LOGIN_PROCESSING) {
			setContentView(R_layout("companionutil_layout_activity_login_processing"));
			// A rebuild in place, as on rotation, releases the progress view it replaces.
			if (mProgressView != null) {
				mProgressView.onDestroy();
			}
			mProgressView = (CompanionUtilAdjustProgressHorizontalView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
		}

	}

	/**
	 * mState is set before any view work, so listeners and handler messages fired during the
	 * rebuild already see the new state. oldState is kept only to decide whether the keyboard
	 * needs hiding.
	 */
	private void stateTransition(int newState) {
		int oldState = mState;
		mState = newState;

		switch (newState) {
		case STATE_ENTER_PASSCODE:

			setMyContentView(newState);
			TextView passCodeTitleTextTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_input_title_text"));
			passCodeTitleTextTextView.setText(mServerData
					.getName());
			// Watchers and listeners are attached on every entry, because setMyContentView has
			// just created new EditText instances.
			mPasscodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(R_id("com_ralverio_companionutil_id_passcode_linear_layout"));
			mPasscodeInputLinearLayout.setListener(mListener);
			mEditText1 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text1"));
			mEditText2 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text2"));
			mEditText3 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text3"));
			mEditText4 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text4"));
			mInstructionLayout = (LinearLayout) findViewById(R_id("com_ralverio_companionutil_id_passcode_instruction_layout"));
			mWarningText = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_warning_text"));
			setWarningColorFilter(mWarningText);

			// Each watcher gets its 1-based slot and the field that receives focus next; the last
			// field has no next field.
			mEditText1.addTextChangedListener(new PasscodeTextWatcher(1,
					mEditText1, mEditText2));
			mEditText2.addTextChangedListener(new PasscodeTextWatcher(2,
					mEditText2, mEditText3));
			mEditText3.addTextChangedListener(new PasscodeTextWatcher(3,
					mEditText3, mEditText4));
			mEditText4.addTextChangedListener(new PasscodeTextWatcher(4,
					mEditText4, null));

			// Key listeners are wired backward, so a delete in one field clears and focuses the
			// field before it.
			mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1,
					null));
			mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2,
					mEditText1));
			mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3,
					mEditText2));
			mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4,
					mEditText3));

			if (mFailRetry) {
				mInstructionLayout.setVisibility(View.GONE);
				mWarningText.setVisibility(View.VISIBLE);
			} else {
				mInstructionLayout.setVisibility(View.VISIBLE);
				mWarningText.setVisibility(View.GONE);
			}

			// Text is restored only after the watchers are attached. Each setText therefore fires
			// that field's watcher, which stores the char again, masks it with '*' and moves focus
			// to the next field.
			mEditText1.requestFocus();
			if (mInputChars[0] != 0) {
				mEditText1.setText(String.valueOf(mInputChars[0]));
			}
			if (mInputChars[1] != 0) {
				mEditText2.setText(String.valueOf(mInputChars[1]));
			}
			if (mInputChars[2] != 0) {
				mEditText3.setText(String.valueOf(mInputChars[2]));
			}
			if (mInputChars[3] != 0) {
				mEditText4.setText(String.valueOf(mInputChars[3]));
			}
			showSoftInput();

			break;
		// The keyboard is hidden before the layout swap, while the EditText fields still belong to
		// the shown window and carry its token.
		case STATE_LOGIN_PROCESSING:
			// 非表示にする.
			hideSoftInput();
			setMyContentView(newState);
			// タイトルにテキストをセットする.
			TextView titleTextTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_title_text"));
			titleTextTextView
					.setText(mServerData.getName());
			if (mProgressView != null) {
				mProgressView.initialize();
				mProgressView.setVisibility(View.VISIBLE);
				mProgressView.onStart();
			}
			break;
		// Error and terminate share the cleanup: the progress view is released, and the keyboard
		// is hidden only if the passcode fields were on screen.
		case STATE_LOGIN_ERROR:
		case STATE_TERMINATE:
			if (mProgressView != null) {
				mProgressView.onDestroy();
				mProgressView = null;
			}
			if (oldState == STATE_ENTER_PASSCODE) {
				hideSoftInput();
			}
			break;
		// An unknown state is recorded as terminated and no views are changed.
		default:
			mState = STATE_TERMINATE;
			break;
		}

	}

	/**
	 * Tints each non-null compound drawable with the warning color; SRC_ATOP keeps the drawable's
	 * shape and replaces its color.
	 */
	protected void setWarningColorFilter(TextView textView) {
		Drawable drawables[] = textView.getCompoundDrawables();
		for (Drawable drawable : drawables) {
			if (drawable != null) {
				// 警告色の設定
				drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat
						.getColor(this,
								R.color.companionutil_body_pictogram_warning),
						PorterDuff.Mode.SRC_ATOP));
			}
		}
	}

	/**
	 * Does nothing until the passcode fields have been looked up. It targets the focused field, or
	 * the first field if none has focus, and SHOW_FORCED opens the keyboard even without a user
	 * touch.
	 */
	private void showSoftInput() {
		if (mEditText1 == null || mEditText2 == null || mEditText3 == null
				|| mEditText4 == null) {
			return;
		}
		EditText editText = mEditText1;
		if (mEditText1.isFocused()) {
			editText = mEditText1;
		} else if (mEditText2.isFocused()) {
			editText = mEditText2;
		} else if (mEditText3.isFocused()) {
			editText = mEditText3;
		} else if (mEditText4.isFocused()) {
			editText = mEditText4;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Closes the keyboard using the window token of the focused field, or the first field if none
	 * has focus; nothing happens before the fields exist.
	 */
	private void hideSoftInput() {
		if (mEditText1 == null || mEditText2 == null || mEditText3 == null
				|| mEditText4 == null) {
			return;
		}
		EditText editText = mEditText1;
		if (mEditText1.isFocused()) {
			editText = mEditText1;
		} else if (mEditText2.isFocused()) {
			editText = mEditText2;
		} else if (mEditText3.isFocused()) {
			editText = mEditText3;
		} else if (mEditText4.isFocused()) {
			editText = mEditText4;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Called after every stored keystroke. The state check stops a second login request once login
	 * processing has begun.
	 */
	private void onInputTextDone() {
		if (mState != STATE_ENTER_PASSCODE) {
			return;
		}
		// テキストが入力された場合はログイン要求を行う.
		String inputText = new String(mInputChars);

		// テキストの情報をチェック
		if (isValidInputText(inputText)) {
			// ログイン要求
			requestLogin(inputText);
		}
	}

	/**
	 * The packet's result code picks the outcome. Code 2051 is also the code that the timeout and
	 * socket-close paths build themselves.
	 */
	private void onLoginResult(Object obj) {
		CompanionUtilPacketLoginResult packet = (CompanionUtilPacketLoginResult) obj;
		int resultCode = packet.getResult();
		// A result is processed only during login processing, except code 2051, which passes in
		// any state but terminate. A socket close while the passcode is being entered therefore
		// also reaches the error path.
		if (mState == STATE_TERMINATE
				|| !(mState == STATE_LOGIN_PROCESSING || resultCode == 2051)) {
			return;
		}

		// Any handled result stops the pending timeout, so the timer cannot produce a second
		// result after a real one.
		mHandler.removeMessages(MSG_LOGIN_TIMER);

		switch (resultCode) {
		case 0:
			// 接続先の情報の格納.
			CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
			// 画面状態の遷移.
			finishResult(Activity.RESULT_OK);
			break;
		// Code 24 is the only retry case: the passcode screen comes back with empty slots and the
		// warning shown.
		case 24:
			showLoginErrorRetry(resultCode);
			break;
		default:
			// For the system companion, any other code finishes at once with the raw code as the
			// detail. Otherwise a dialog is shown first and the detail is converted through
			// convertErrorCode.
			if (mIsSystemCompanion) {
				mErrorDetail = resultCode;
				finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
			} else {
				showLoginError(resultCode);
			}
			break;

		}
	}

	/**
	 * The synthetic packet goes through onLoginResult like a real one, so a timeout meets the same
	 * state guard and error path.
	 */
	private void onLoginTimeout() {
		// ログインの結果をタイムアウトにして通知する
		CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(
				2051, 0);
		onLoginResult(result);
	}

	private void onSocketDisconnected() {
		// ログインの結果をSocketDisconnectedにして通知する
		CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(
				2051, 0);
		onLoginResult(result);
	}

	// ログイン要求
	private void requestLogin(String inputText) {
		// 画面状態の遷移.
		stateTransition(STATE_LOGIN_PROCESSING);
		// ログインモードの設定
		CompanionUtilStoreAccount accountStore = CompanionUtilStoreAccount
				.getInstance();

		// pinCodeを空にして、passCodeをセットする
		accountStore.setPinCode("");
		// The passcode reaches the service through the shared account store, because the login
		// command itself carries null. The pin code is emptied before the passcode is stored.
		accountStore.setPassCode(inputText);

		// ログインコマンドの送信
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, null);

		// The timer starts after the command is sent. If no result arrives within 60000 ms,
		// MSG_LOGIN_TIMER produces a 2051 result.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER),
				LOGIN_TIMEOUT);
	}

	/**
	 * A new zeroed array empties every slot, so stateTransition restores nothing into the rebuilt
	 * fields, and mFailRetry makes it show the warning.
	 */
	private void showLoginErrorRetry(int errorCode) {
		mFailRetry = true;
		mInputChars = new char[4];
		// 画面状態の遷移.
		stateTransition(STATE_ENTER_PASSCODE);
	}

	/**
	 * Only one dialog is ever built; an error while one exists is ignored. OK and cancel both
	 * finish with the detail stored before the dialog is shown, and the dialog is not shown while
	 * the activity is finishing.
	 */
	private void showLoginError(int errorCode) {
		if (mLoginFailDialog == null) {
			// 画面状態の遷移.
			stateTransition(STATE_LOGIN_ERROR);
			String message = CompanionUtilLogUtilErrorString
					.getStringForLogin(this, errorCode);
			// エラー詳細の格納.
			mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);
			// ダイアログの表示
			mLoginFailDialog = new CompanionUtilAlertDialog(this);
			mLoginFailDialog.setMessage(message);
			mLoginFailDialog.setPositiveButton(getResources().getString(
					R_string("com_ralverio_companionutil_msg_ok")),
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
						}
					});
			mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
				}
			});
			if (! isFinishing())
				mLoginFailDialog.show();
		}
    }

	/**
	 * The pattern accepts one or more characters from U+0030 to U+0039. An empty slot is the char
	 * 0, which fails it: slots '1','2',0,0 are rejected, while '1','2','3','4' pass as "1234".
	 */
	private boolean isValidInputText(String inputText) {
		boolean flag = true;
		// テキストの文字列が空の場合はチェック失敗.
		if (inputText == null) {
			flag = false;
		} else {
			// テキストの文字が有効範囲内でない場合はチェック失敗.
			if (!inputText.matches("^[\\u0030-\\u0039]+$")) {
				flag = false;
			}
			// 4文字でない場合はチェック失敗.
			else if (VALID_PASSCODE_LENGTH != inputText.length()) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * アクティビティ結果を返却して終了する.
	 *
	 * @param resultCode
	 *            結果コード
	 */
	private void finishResult(int resultCode) {
		// Cancel and success both carry error detail 0.
		finishResult(resultCode, 0);
	}

	/**
	 * アクティビティ結果を返却して終了する.
	 *
	 * @param resultCode
	 *            結果コード
	 * @param errorCode
	 *            エラー詳細コード
	 */
	private void finishResult(int resultCode, int errorCode) {
		// This guard makes repeated calls a no-op. Moving to STATE_TERMINATE before calling
		// finish() also stops the finish() override from sending the force-close command a second
		// time.
		if (mState != STATE_TERMINATE) {
			CompanionUtilLogUtil.i(TAG, "finishResult");
			// 画面状態の遷移.
			stateTransition(STATE_TERMINATE);

			// The force-close command is sent only for non-OK results. A successful login leaves the
			// session as it is.
			if (resultCode != RESULT_OK && mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}

			// Every result that goes through this path carries the detail extra, so the caller can
			// read it for any result code.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_ERROR_DETAIL, errorCode);
			intent.putExtras(bundle);
			setResult(resultCode, intent);
			// アクティビティを終了する.
			finish();
		}
	}

	/**
	 * Delivers queued work only to an activity that is still alive, not finishing, and still holds
	 * its service interface; any other message is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

		public MyHandler(CompanionUtilPassCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPassCodeActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			CompanionUtilPassCodeActivity activity = mActivity.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			if (activity.mSessionServiceIf == null) {
				return;
			}

			switch (msg.what) {
			case MSG_RESULT_LOGIN:
				activity.onLoginResult(msg.obj);
				break;
			case MSG_LOGIN_TIMER:
				activity.onLoginTimeout();
				break;
			case MSG_SOCKET_CLOSE:
				activity.onSocketDisconnected();
				break;
			case MSG_LAYOUT_UPDATE:
				// The rebuild runs only while the screen is still in the state it was posted for,
				// so a queued rebuild cannot pull the screen back from login processing.
				int state = (Integer) msg.obj;
				if (activity.mState == state) {
					activity.stateTransition(state);
				}
				break;
			}
		}
	}

	/**
	 * One watcher per field, all writing into the activity's mInputChars.
	 */
	private class PasscodeTextWatcher implements TextWatcher {
		int mIndex;
		EditText mOwnEditText;
		EditText mNextEditText;
		/**
		 * Set just before the watcher writes '*' into its own field, so the change event that
		 * follows is skipped instead of being stored as input.
		 */
		boolean mSkipOnTextChangedTrig = false;

		public PasscodeTextWatcher(int index, EditText ownEditText,
				EditText nextEditText) {
			this.mIndex = index;
			this.mOwnEditText = ownEditText;
			this.mNextEditText = nextEditText;
		}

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
			if (mSkipOnTextChangedTrig) {
				mSkipOnTextChangedTrig = false;
				return;
			}
			updateWarning();
			// The asterisk image is looked up by name with the index appended, so each layout
			// needs ids ending in 1 to 4.
			int id = getResources().getIdentifier(
					"com_ralverio_companionutil_id_passcode_asterisk"
							+ mIndex, "id", getPackageName());
			ImageView asteriskView = (ImageView) findViewById(id);
			// Emptying a field clears its slot to 0 and hides its asterisk. Any other text stores
			// its first char, masks the field and moves focus on: typing '7' in field 2 stores '7'
			// in slot 1 and focuses field 3.
			if (s.length() == 0) {
				// delete
				mInputChars[mIndex - 1] = 0;
				asteriskView.setVisibility(View.INVISIBLE);
			} else {
				mInputChars[mIndex - 1] = s.charAt(0);
				mSkipOnTextChangedTrig = true;
				mOwnEditText.setText("*");
				asteriskView.setVisibility(View.VISIBLE);
				mOwnEditText.setSelection(1);
				if (mNextEditText != null) {
					mNextEditText.requestFocus();
				}
				// A login is attempted after each entry, not only in the last field, so fields
				// filled in any order start the login as soon as all four slots are full.
				onInputTextDone();
			}
		}
	}

	/**
	 * Here mNextEditText is the field before this one.
	 */
	private static class PasscodeOnKeyListener implements View.OnKeyListener {
		EditText mOwnEditText;
		EditText mNextEditText;

		public PasscodeOnKeyListener(EditText ownEditText, EditText nextEditText) {
			this.mOwnEditText = ownEditText;
			this.mNextEditText = nextEditText;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Left and right arrow keys are consumed, so they cannot move the caret; every other
			// key passes through.
			boolean retValue = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				// 削除キーは通常の処理にも渡す
				retValue = false;
				// Only the key release acts. When this field has focus, the previous field is
				// emptied, which clears its slot through its watcher, and it takes focus.
				// Returning false still lets the normal delete run in this field.
				if (event.getAction() != KeyEvent.ACTION_UP) {
					break;
				}
				if (mOwnEditText.isFocused() && mNextEditText != null) {
					mNextEditText.setText("");
					mNextEditText.requestFocus();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;
			default:
				retValue = false;
			}
			return retValue;
		}
	};

	/**
	 * Switches between the normal and compact passcode layouts when the reported height crosses
	 * the limit. A rebuild is sent only when mIsSmallLayout actually changes, so repeated reports
	 * of the same size don't loop.
	 */
	private final CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
		private final static int DISPLAY_HEIGHT_MINIMUM = 110; // dp

		@Override
		public void onSoftKeyShown(int viewHeightPixels) {

			if (mState == STATE_ENTER_PASSCODE) {
				// The cast truncates the pixel limit: at density 1.5 it is 165 px, so a reported
				// height of 160 px selects the compact layout.
				int limitHeightPixels = (int) (DISPLAY_HEIGHT_MINIMUM
						* getResources().getDisplayMetrics().density);
				CompanionUtilLogUtil.d(TAG, "### onSoftKeyShownListener: [limitHeight]" + limitHeightPixels + " [viewHeight]" + viewHeightPixels);
				if (limitHeightPixels > viewHeightPixels) {
					if (! mIsSmallLayout) {
						mIsSmallLayout = true;
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_LAYOUT_UPDATE;
						msg.obj = STATE_ENTER_PASSCODE;
						// removeMessagesは実行中のメッセージをキャンセルできないので、その場合は非同期のタイミング違いで画面を2度更新することになる
						mHandler.removeMessages(MSG_LAYOUT_UPDATE);
						mHandler.sendMessage(msg);
					}
				} else {
					if (mIsSmallLayout) {
						mIsSmallLayout = false;
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_LAYOUT_UPDATE;
						msg.obj = STATE_ENTER_PASSCODE;
						// removeMessagesは実行中のメッセージをキャンセルできないので、その場合は非同期のタイミング違いで画面を2度更新することになる
						mHandler.removeMessages(MSG_LAYOUT_UPDATE);
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	};
}
