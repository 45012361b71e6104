/*
 * Runs a sign-in flow as an activity that hands its outcome back to the caller. onCreate picks a
 * request code from the intent and binds the session service; once connected, the activity
 * registers as its callback, checks runtime permissions, sets up the OAuth client and starts
 * either a normal or an "another user" sign-in. mSigninCallback turns the account-manager result
 * into a token and checks its digest, then AccountLoadTask fetches the account off the main thread
 * and stores token, digest and account before finishing with RESULT_OK. Failures record a code in
 * mPsnError and show one dialog whose dismissal either restarts as another user or finishes
 * through finishResult, while terminate releases the task, dialog and binding.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

public abstract class CompanionUtilSigninBaseActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback,
                ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = CompanionUtilSigninBaseActivity.class.getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_FOR_SIGNIN = 100;

    // progress
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    protected static final int PROGRESS_TIMER = 40;

    /**
     * Rotation angle in degrees; it grows by PROGRESS_ROTATE_DEGREE on each rotateProgressImage
     * call and is never reset or wrapped.
     */
    private float mDegree = 0.0f;
    private Bitmap mLoadingBitmap;

    /**
     * At most one error dialog exists at a time; while this is non-null, onErrorOccurred ignores
     * new errors.
     */
    private CompanionUtilAlertDialog mFailDialog;

    private CompanionUtilAccountClient mAccountClient;

    /**
     * Set only between onServiceConnected and terminate or onServiceDisconnected; terminate treats
     * non-null as "still bound".
     */
    private ICompanionUtilSessionService mSessionServiceIf;

    protected CompanionUtilOAuthClient mOAuthClient;
    /**
     * OAUTH while a token is requested, LOGIN while the account is loaded; it selects the error
     * detail and how server errors are encoded.
     */
    Mode mMode = Mode.UNKNOWN;

    /**
     * Kept to 261..264; 262 makes doSignin take the "another user" path.
     */
    protected int mRequestCode = 0;

    /**
     * Last recorded error; shown in the dialog as "(C-XXXXXXXX)" and returned in
     * CompanionUtilSigninData.
     */
    private int mPsnError = 0;

    /**
     * Fixed codes set by AccountLoadTask for network exceptions, and for any other IOException it
     * catches.
     */
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT = 0x80F80804;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_CONNECT_TO_HOST = 0x80F80806;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_FIND_HOST = 0x80F80807;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN = 0x80F80901;

    /**
     * Fixed codes set when the account-manager callback or the exception callback fails.
     */
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_NAME_NOT_FOUND_EXCEPTION = 0x80F80D01;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_SECURITY_EXCEPTION = 0x80F80D02;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_AUTHENTICATOR_EXCEPTION = 0x80F80D03;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_IOEXCEPTION = 0x80F80D04;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_OTHER_EXCEPTION = 0x80F80D05;

    /**
     * Each call draws the loading bitmap at the current angle and then advances it by 12 degrees,
     * so repeated calls animate it; nothing happens when the layout has no such view.
     */
    protected void rotateProgressImage() {
        ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null) {
            // Bitmap
            if (mLoadingBitmap == null) {
                // Decoded once and reused on every later call.
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            // View size
            int bmpWidth = mLoadingBitmap.getWidth();
            int bmpHeight = mLoadingBitmap.getHeight();
            float viewWidth = imageView.getWidth();
            float viewHeight = imageView.getHeight();

            // Matrix
            Matrix matrix = new Matrix();
            // Rotate about the bitmap centre in bitmap coordinates first, then scale to the view:
            // a 100x100 bitmap in a 200x150 view scales by 2.0 and 1.5. A view not laid out yet
            // has size 0, so the image scales to nothing.
            matrix.postRotate(mDegree, (float) bmpWidth / 2, (float) bmpHeight / 2); // Rotate
            matrix.postScale(viewWidth / bmpWidth, viewHeight / bmpHeight); // Scaling

            // Advanced after building the matrix, so the first frame is drawn at 0 degrees.
            mDegree += PROGRESS_ROTATE_DEGREE;

            // setImageMatrix only takes effect with the MATRIX scale type.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        CompanionUtilNpConfig config = new CompanionUtilNpConfig();
        mAccountClient = new CompanionUtilAccountClient(config.getNpName(this));

        // Check intent
        int code = getIntent().getIntExtra("request_code", 261);
        switch (code) {
        case 261:
        case 262:
        case 263:
        case 264:
            mRequestCode = code;
            break;
        default:
            mRequestCode = 261;
            break;
        }
        Uri uri = getIntent().getData();
        // An intent that carries a data URI finishes cancelled at once, with the internal error
        // detail, and never binds the service.
        if (uri == null) {
            // Bind session service
            Intent intent = new Intent(CompanionUtilSigninBaseActivity.this, CompanionUtilSessionService.class);
            // Binding completes asynchronously; the flow continues in
            // mConnection.onServiceConnected.
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        } else {
            finishResult(Activity.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases resources as soon as the activity is finishing; the later call from onDestroy
        // then does nothing, because terminate has cleared mSessionServiceIf.
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        terminate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent is only logged; the sign-in already running carries on unchanged.
        CompanionUtilLogUtil.v(TAG, "onNewIntent called");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatched = false;

        // Only the press of Back is intercepted; it finishes as cancelled with detail 0 and
        // reports the event as not dispatched.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(Activity.RESULT_CANCELED, 0, 0);
        } else {
            dispatched = super.dispatchKeyEvent(event);
        }
        return dispatched;
    }

    @Override
    public void onResultReady(int commandType, Object dataMap) {
        // Results from the session service are only logged here.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + commandType + "]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // neverAskAgain is only logged and does not change the outcome.
        boolean isGrantPermission = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean neverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);
        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + isGrantPermission + "][" + neverAskAgain + "]");
        // Only the sign-in request is handled: granted runs the same setup and sign-in as
        // preparePermissions, and denied finishes with ERROR_PERMISSION_NOT_GRANTED as the result
        // code.
        switch (requestCode) {
        case REQUEST_PERMISSION_FOR_SIGNIN:
            if (isGrantPermission) {
                setup();
                doSignin();
            } else {
                finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * UNKNOWN maps to the OAuth detail, the same as OAUTH.
     */
    int getErrorDetail() {
        int detail;
        switch (mMode) {
        case OAUTH:
            detail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
            break;
        case LOGIN:
            detail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;
            break;
        default:
            detail = CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC;
            break;
        }
        return detail;
    }

    /**
     * A non-zero HTTP status takes priority and is combined with the server error code according
     * to mMode; otherwise the plain reason code is stored.
     */
    void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int errorCode = result.getReasonCode();
        int httpStatusCode = result.getVersaErrorHttpStatusCode();
        int versaErrorCode = result.getVersaErrorCode();

        if (httpStatusCode != 0) {
            setPsnError(httpStatusCode, versaErrorCode);
        } else {
            mPsnError = errorCode;
        }
    }

    /**
     * @param httpStatusCode This parameter can be set only HTTP status code.
     *            Cause of internal type definition, in case you set negative value or don't have HTTP status code, do not use this function.
     */
    void setPsnError(int httpStatusCode, int errorCode) {
        // LOGIN uses the general server encoding; OAUTH and UNKNOWN use the auth-server encoding.
        switch (mMode) {
        case LOGIN:
            mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(errorCode, httpStatusCode);
            break;
        default:
            mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(errorCode, httpStatusCode);
            break;
        }
    }

    /**
     * Stores a code unchanged, with no encoding by mode.
     */
    void setPsnError(int code) {
        mPsnError = code;
    }

    int getPsnError() {
        return mPsnError;
    }

    /**
     * All cleanup is guarded by mSessionServiceIf, so the task, dialog and OAuth client are
     * released only while the service is still bound.
     */
    private void terminate() {

        if (mSessionServiceIf != null) {

            if (mAccountLoadTask != null) {
                // With the task cancelled, onCancelled runs instead of onPostExecute, so no result
                // is stored and no dialog opens.
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }

            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            if (mMode == Mode.OAUTH) {
                // The OAuth request is only cancelled in OAUTH mode; in LOGIN mode the token has
                // already arrived.
                mOAuthClient.cancel();
            }

            mSessionServiceIf.unregisterCallback(this);

            unbindService(mConnection);

            // Clearing the reference makes a second terminate call a no-op.
            mSessionServiceIf = null;
        }
    }

    /**
     * Appends the code as eight upper-case hex digits, so a code of 0x1A2B shows as
     * "(C-00001A2B)".
     */
    protected void onErrorOccurred(boolean doSignout) {

        // message
        String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"));
        // append error code
        message += "\n";
        message += "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";

        onErrorOccurred(message, doSignout);
    }

    /**
     * Pressing OK and cancelling the dialog act the same way: doSignout true restarts as another
     * user, false finishes with ERROR_SESSION_FAILED and the recorded code.
     */
    protected void onErrorOccurred(String message, final boolean doSignout) {

        if (mFailDialog == null) {

            mFailDialog = new CompanionUtilAlertDialog(this);
            mFailDialog.setMessage(message);
            mFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cleared before acting, so an error from the restarted sign-in can open a
                    // fresh dialog.
                    mFailDialog.dismiss();
                    mFailDialog = null;
                    if (doSignout) {
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                    }
                }
            });
            mFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    mFailDialog.dismiss();
                    mFailDialog = null;
                    if (doSignout) {
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                    }
                }
            });

            // When finishing, the dialog is never shown but mFailDialog stays set, which blocks
            // further dialogs until terminate dismisses it.
            if (!isFinishing()) {
                mFailDialog.show();
            }
        }
    }

    /**
     * resultCode serves as both the activity result and the error field, so a permission failure
     * returns ERROR_PERMISSION_NOT_GRANTED as the activity result; the caller reads the
     * "SigninData" extra.
     */
    void finishResult(int resultCode, int nErrorDetail, int nPsnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");
        Intent intent = new Intent();
        CompanionUtilSigninData data = new CompanionUtilSigninData();
        data.setError(resultCode);
        data.setDetailError(nErrorDetail);
        data.setPsnError(nPsnError);
        intent.putExtra("SigninData", data);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * The result arrives asynchronously in mSigninCallback, or in mSigninExceptionCallback when
     * the client reports an exception.
     */
    protected void doSigninProcess() {

        mMode = Mode.OAUTH;
        mOAuthClient.signin(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(), mSigninCallback,
                        mSigninExceptionCallback);

    }

    protected void doSigninAsAnotherUserProcess() {

        // The force-close command goes to the service only when it is bound. Token, account and
        // digest are cleared in every case before the new sign-in starts.
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doSigninAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();

        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        // Marks the flow as "another user", matching request code 262.
        mRequestCode = 262;
        mMode = Mode.OAUTH;

        mOAuthClient.signinWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                        mSigninCallback, mSigninExceptionCallback);
    }

    /**
     * Loads the account for a token off the main thread; failures become a code in mPsnError plus
     * signoutOnFailure, and onPostExecute on the main thread turns them into a dialog or a stored
     * result.
     */
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {

        private final String TAG = AccountLoadTask.class.getSimpleName();

        /**
         * True only for HTTP response errors; it makes the error dialog restart as another user.
         */
        private boolean signoutOnFailure;
        private CompanionUtilOAuthToken token;

        @Override
        protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params) {
            // Do task
            CompanionUtilLogUtil.i(TAG, "doInBackground");
            try {
                // Reset at the start so each run decides it afresh.
                signoutOnFailure = false;
                this.token = params[0];
                return mAccountClient.getAccount(this.token.accessToken);
            } catch (UnknownHostException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_FIND_HOST);
            } catch (SocketException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_CANNOT_CONNECT_TO_HOST);
            } catch (SocketTimeoutException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_NETWORK_TIMEOUT);
            } catch (CompanionUtilHttpResponseLoginException e) {
                // Login server error. Clear token and open dialog to select the account.
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (CompanionUtilHttpResponseException e) {
                // Check error. Clear token and open dialog to select the account.
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (IOException e) {
                CompanionUtilLogUtil.w(TAG, e.getClass() + " : " + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN);
            }
            // null tells onPostExecute that loading failed and the error is already recorded.
            return null;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilAccount result) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);
            if (result == null) {
                // Offline, the dialog never signs out, even for HTTP errors.
                if (CompanionUtilManager.isNetworkConnected(getApplicationContext())) {
                    onErrorOccurred(signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
            } else {
                CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
                // A different stored account id means another user signed in, so everything is
                // cleared and sign-in restarts; with no stored id, the first account is accepted.
                if (storeAccount.getmAccountId() != null && !storeAccount.getmAccountId().equals(result.mAccountId)) {
                    doSigninAsAnotherUserProcess();
                } else {
                    // Token, digest and account are saved only once the account is confirmed, and
                    // then the activity finishes with RESULT_OK.
                    storeToken.setToken(this.token);

                    CompanionUtilOAuthClient.setDigest(getApplicationContext(), this.token.digest);

                    storeAccount.setAccount(result);

                    finishResult(Activity.RESULT_OK, 0, 0);
                }
            }
        }
    };

    private void doAfterSignin(CompanionUtilOAuthToken token) {

        // LOGIN makes later errors use the login encoding and the login error detail.
        mMode = Mode.LOGIN;

        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    private void preparePermissions() {
        Set<String> perms = mOAuthClient.getRequiredRuntimePermissions(this);

        // Already granted proceeds at once; otherwise the request, when possible, continues in
        // onRequestPermissionsResult, and if it cannot be made the activity finishes with
        // ERROR_PERMISSION_NOT_GRANTED.
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, perms)) {
            setup();
            doSignin();
        } else {
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, perms, REQUEST_PERMISSION_FOR_SIGNIN);
            } else {
                finishResult(CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
        }
    }

    private void setup() {
        mOAuthClient.setup(this, false);
    }

    protected void doSignin() {
        try {
            // 262 signs in as another user; 261, 263 and 264 take the normal path.
            switch (mRequestCode) {
            case 262:
                doSigninAsAnotherUserProcess();
                break;
            default:
                doSigninProcess();
                break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            // This failure carries code 0, and the dialog finishes rather than signing out.
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // Expects the binder to be the service's own SessionServiceBinder.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                // getting the service failed
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                mSessionServiceIf.registerCallback(CompanionUtilSigninBaseActivity.this);

                // Permissions are checked only after the callback is registered, so sign-in never
                // starts before the service is connected.
                preparePermissions();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // After an unexpected disconnect the reference is cleared, so a later terminate skips
            // all cleanup, including unbindService.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninBaseActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    protected final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(final AccountManagerFuture<Bundle> future) {
            try {
                // A result that arrives after the activity began finishing is dropped.
                if (isFinishing()) {
                    return;
                }
                CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);
                if (result.isCanceled()) {
                    finishResult(Activity.RESULT_CANCELED, 0, 0);
                    return;
                }
                // Recorded before any branch, so each dialog below shows this result's code.
                setPsnError(result);
                // An intent means sign-in needs UI, so the normal sign-in is started again.
                if (result.getHasIntent()) {
                    // NEED signin with UI
                    CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                    doSigninProcess();
                    return;
                } else if (result.isServiceGone()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed")), false);
                    return;
                } else if (result.isMaintenance()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
                    return;
                } else if (result.isUnResolvableFailed()) {
                    // Only this failure offers a sign-out and a retry as another user.
                    onErrorOccurred(true);
                    return;
                } else if (result.isFailed()) {
                    // A plain failure leaves the chain and reaches the generic error below, with
                    // no sign-out.
                    CompanionUtilLogUtil.w(TAG, "signin failed:" + result.toString());
                } else {
                    CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                    token.accessToken = result.getAccessToken();
                    token.idToken = result.getIdToken();
                    token.expirationDate = result.getExpirationDate();
                    token.digest = result.getDigest();
                    // A digest that differs from the saved one means another user, so the account
                    // is loaded only on a match.
                    if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                        doAfterSignin(token);
                    } else {
                        doSigninAsAnotherUserProcess();
                    }
                    return;
                }
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_LS_AUTHENTICATOR_EXCEPTION);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_LS_IOEXCEPTION);
            }
            // Reached by a failed result or by either exception.
            onErrorOccurred(false);
            return;
        }
    };

    protected final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {

        @Override
        public void callbackCall(Exception e) {

            int psnError = 0;

            // Maps the exception type to a fixed code; every other type gets the OTHER code.
            if (e instanceof PackageManager.NameNotFoundException) {
                psnError = SCE_COMPANION_UTIL_PSN_ERROR_LS_NAME_NOT_FOUND_EXCEPTION;
            } else if (e instanceof SecurityException) {
                psnError = SCE_COMPANION_UTIL_PSN_ERROR_LS_SECURITY_EXCEPTION;
            } else {
                psnError = SCE_COMPANION_UTIL_PSN_ERROR_LS_OTHER_EXCEPTION;
            }

            setPsnError(psnError);

            onErrorOccurred(false);
        }
    };

    /**
     * The running task, if any; terminate cancels it and sets it to null.
     */
    private AccountLoadTask mAccountLoadTask;

    enum Mode {
        UNKNOWN,
        OAUTH,
        LOGIN
    };
}
