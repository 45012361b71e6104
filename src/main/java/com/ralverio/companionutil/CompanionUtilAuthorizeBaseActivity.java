/*
 * Runs an authorization flow as a base activity. onCreate normalizes the request code and, if the
 * launch intent has no data URI, binds the session service; onServiceConnected registers this
 * activity as a callback, checks runtime permissions, sets up the OAuth client and starts
 * authorization. The OAuth client reports back through mAuthorizeCallback or
 * mAuthorizeExceptionCallback, which finish with an authorization code, restart as another user,
 * or store an error code in mPsnError and show a failure dialog. Every exit goes through
 * finishResult, and terminate runs on finish or destroy to dismiss the dialog, cancel a pending
 * AUTH request and unbind.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/******************************************
 *
 * Abstract class for activities which request authorization
 */
public abstract class CompanionUtilAuthorizeBaseActivity extends CompanionUtilBaseActivity implements
        ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = CompanionUtilAuthorizeBaseActivity.class.getSimpleName();

    // Permission
    private static final int REQUEST_PERMISSION_FOR_AUTHORIZE = 100;

    // Rotating animation
    private Bitmap mLoadingBitmap;
    /**
     * Current spinner angle, raised by PROGRESS_ROTATE_DEGREE on each frame and never wrapped, so
     * it keeps growing; 30 frames add up to 360 degrees.
     */
    private float mDegree = 0;
    /**
     * Delay in milliseconds between spinner frames, used by subclasses with
     * Handler.sendMessageDelayed.
     */
    protected static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * Draws one spinner frame and advances the angle. The bitmap is decoded once and then reused.
     * The method does nothing if the current layout has no loading image view.
     */
    protected void rotateProgressImage(){
        ImageView imageView = (ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));

        if (imageView != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            int imageWidth = mLoadingBitmap.getWidth();
            int imageHeight = mLoadingBitmap.getHeight();

            float displayWidth = (float)imageView.getWidth();
            float displayHeight = (float)imageView.getHeight();

            Matrix matrix = new Matrix();

            // Rotating about the bitmap's own centre before scaling keeps the image spinning in
            // place, and the scale then stretches it to the view. For example, a 100x100 bitmap in
            // a 200x150 view is scaled by 2.0 and 1.5. A view that has not been laid out yet has
            // width 0, which gives a scale of 0.
            matrix.postRotate(mDegree, imageWidth / 2.0f, imageHeight / 2.0f);
            matrix.postScale(displayWidth / imageWidth, displayHeight / imageHeight);

            mDegree += PROGRESS_ROTATE_DEGREE;

            // The view's image matrix only takes effect when the scale type is MATRIX.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }
    }

    // For OAuth
    protected CompanionUtilOAuthClient mOAuthClient;

    /**
     * Non-null only while the service is bound and connected; terminate and
     * doAuthorizeAsAnotherUserProcess check it before use.
     */
    private ICompanionUtilSessionService mSessionServiceIf;

    /**
     * After onCreate this holds 265, 266 or 267. A value of 266 sends doAuthorize down the
     * another-user path, and doAuthorizeAsAnotherUserProcess sets it to 266.
     */
    protected int mRequestCode = 0;

    /**
     * Last recorded error code; it is shown in the failure dialog and passed to finishResult.
     */
    private int mPsnError = 0;

    /**
     * Non-null while a failure dialog exists, which keeps at most one dialog; onErrorOccurred
     * ignores new errors while it is set.
     */
    private CompanionUtilAlertDialog mFailDialog;

    // indicate mode
    enum Mode {
        UNKNOWN,    // default (not authorizing)
        AUTH        // authorize (show results)
    }

    /**
     * Set to AUTH right before an OAuth request, so terminate knows whether a request may still be
     * pending and must be cancelled.
     */
    Mode mMode = Mode.UNKNOWN;

    /**
     * Error codes that local failures store in mPsnError: one for a result with no token, and one
     * for each caught exception kind.
     */
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN = 0x80F80D06;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_AUTHENTICATOR_EXCEPTION = 0x80F80D03;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_IOEXCEPTION = 0x80F80D04;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_OTHER_EXCEPTION = 0x80F80D05;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_NAME_NOT_FOUND_EXCEPTION = 0x80F80D01;
    private static final int SCE_COMPANION_UTIL_PSN_ERROR_LS_SECURITY_EXCEPTION = 0x80F80D02;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before any content view is set; the subclass calls
        // setContentView only after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // for OAuth
        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        // check request code
        int requestCode = getIntent().getIntExtra("request_code", 265);
        // A missing extra defaults to 265, and any value outside 265 to 267 also falls back to
        // 265.
        switch (requestCode) {
            case 265:
            case 266:
            case 267:
                mRequestCode = requestCode;
                break;
            default:
                mRequestCode = 265;
                break;
        }

        Uri uri = getIntent().getData();
        // Authorization only starts once the service connects. A launch intent that carries a data
        // URI finishes at once as canceled with the internal-error detail.
        if (uri == null) {
            // bind service
            Intent intent = new Intent(this, CompanionUtilSessionService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            finishResult(null, Activity.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing the binding as soon as the activity is finishing avoids waiting for onDestroy.
        // terminate clears mSessionServiceIf, so the later call from onDestroy does nothing.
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
        // New intents are only logged; the request code and the running flow stay unchanged.
        CompanionUtilLogUtil.v(TAG, "onNewIntent called");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;

        // A back key press finishes the activity as canceled with zero detail and error, and the
        // event is not passed to super. Back key-up and all other keys go through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(null, Activity.RESULT_CANCELED, 0, 0);
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    public void onResultReady(int command, Object dataMap) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
    }

    /************************
     *
     * ActivityCompat.OnRequestPermissionsResultCallback Callback
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // A grant takes the same setup-then-doAuthorize path that preparePermissions uses when
        // permissions are already held. Refusal finishes with ERROR_PERMISSION_NOT_GRANTED. The
        // never-ask-again state is only logged, and other request codes are ignored.
        boolean grant = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean neverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG,"onRequestPermissionsResult[" + requestCode + "][" + grant + "][" + neverAskAgain + "]");

        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_AUTHORIZE: {
                if (grant) {
                    setup();
                    doAuthorize();
                } else {
                    finishResult(null, CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
                }
                break;
            }
            default : {
                break;
            }
        }

    }

    /************************
     *
     * Common Method
     */

    // Error detail
    int getErrorDetail() {
        // Both the default and the AUTH branch give ERROR_DETAIL_AUTHORIZE_GENERIC, so the mode
        // does not change the result.
        int errorDetail = CompanionUtilResult.ERROR_DETAIL_AUTHORIZE_GENERIC;

        switch (mMode) {
            case AUTH:
                // login
                errorDetail = CompanionUtilResult.ERROR_DETAIL_AUTHORIZE_GENERIC;
                break;
        }

        return errorDetail;
    }

    /**
     * A server error takes precedence: a non-zero HTTP status is combined with the server error
     * code through CompanionUtilSceServerError. With status 0, the result's reason code is stored
     * as it is.
     */
    void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int reasonCode = result.getReasonCode();
        int httpStatus = result.getVersaErrorHttpStatusCode();
        int serverErrorCode = result.getVersaErrorCode();
        if (httpStatus != 0) {
            setPsnError(httpStatus, serverErrorCode);
        } else {
            mPsnError = reasonCode;
        }
    }

    void setPsnError(int httpStatusCode, int serverErrorCode) {
        mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(serverErrorCode, httpStatusCode);
    }

    void setPsnError(int psnError) {
        mPsnError = psnError;
    }

    int getPsnError() {
        return mPsnError;
    }

    /**
     * Clean up the dialog, the running authorization and the service binding.
     */
    private void terminate() {
        // All cleanup, including dismissing the dialog, happens only while the service is bound,
        // so repeated calls are harmless.
        if (mSessionServiceIf != null) {
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            if (mMode == Mode.AUTH) {
                mOAuthClient.cancel();
            }

            // clean up
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);

            mSessionServiceIf = null;
        }
    }

    protected void onErrorOccurred(boolean signout) {
        String errorMessage = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"));
        errorMessage += "\n";
        // The error code is shown as 8 upper-case hex digits after "C-". For example, 0x1F becomes
        // "(C-0000001F)", and negative values print in two's complement, so -1 becomes
        // "(C-FFFFFFFF)".
        errorMessage += "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";
        onErrorOccurred(errorMessage, signout);
    }

    /**
     * Only the first error builds a dialog. OK and cancel behave the same: they clear the dialog,
     * then restart as another user when signout is true, or otherwise finish with
     * ERROR_SESSION_FAILED and the current error code.
     */
    protected void onErrorOccurred(String errorMessage, final boolean signout) {
        if (mFailDialog == null) {
            mFailDialog = new CompanionUtilAlertDialog(this);
            mFailDialog.setMessage(errorMessage);
            mFailDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFailDialog.dismiss();
                            mFailDialog = null;

                            if (signout) {
                                doAuthorizeAsAnotherUserProcess();
                            } else {
                                finishResult(null, CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                            }
                        }
                    }
            );

            mFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mFailDialog.dismiss();
                    mFailDialog = null;

                    if (signout) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, CompanionUtilResult.ERROR_SESSION_FAILED, getErrorDetail(), getPsnError());
                    }
                }
            });

            if (!isFinishing()) {
                mFailDialog.show();
            }
        }
    }

    /**
     * The result code serves both as the activity result and as the error stored in
     * CompanionUtilAuthorizationCodeData under the extra "AuthorizationCodeData". finish() then
     * leads to onPause and terminate.
     */
    void finishResult(String authorizationCode, int resultCode, int errorDetail, int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");

        Intent intent = new Intent();
        CompanionUtilAuthorizationCodeData authData = new CompanionUtilAuthorizationCodeData();
        authData.setAuthCode(authorizationCode);
        authData.setError(resultCode);
        authData.setDetailError(errorDetail);
        authData.setPsnError(psnError);
        intent.putExtra("AuthorizationCodeData", authData);
        setResult(resultCode, intent);
        finish();
    }

    // The callback handler for account manager authorize
    protected final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                if (isFinishing()) {
                    return;
                }
                CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);

                if (result.isCanceled()) {
                    // User pushed cancel button
                    finishResult(null, Activity.RESULT_CANCELED, 0, 0);
                    return ;
                }

                // The error is recorded before branching, so any dialog shown below displays this
                // result's code.
                setPsnError(result);

                if (result.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to authorize with UI");
                    doAuthorizeProcess();
                    return ;
                }

                /* PSN service is down */
                if (result.isServiceGone()) {
                    String errorMessage = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
                    onErrorOccurred(errorMessage, false);
                    return;
                }

                /* PSN maintenance */
                if (result.isMaintenance()) {
                    String errorMessage = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
                    onErrorOccurred(errorMessage, false);
                    return;
                }

                /* Cannot resolve error case */
                if (result.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                }

                // A successful result with a null or empty token stores the unknown-error code and
                // falls through to the generic dialog.
                if (!result.isFailed()) {
                    String authorizationCode = result.getAuthToken();

                    if (authorizationCode == null || authorizationCode.isEmpty()) {
                        setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_UNKNOWN);
                    } else {
                        /* succeeded in authorization. */

                        // check the digest of the authorized user
                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), result.getDigest())) {
                            finishResult(authorizationCode, Activity.RESULT_OK, 0, 0);
                            return;
                        } else {
                            // {logout & doAuthorizeAsAnother} by last user
                            doAuthorizeAsAnotherUserProcess();
                            return;
                        }
                    }
                }

                CompanionUtilLogUtil.w(TAG, "authorize failed:" + result.toString());
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_LS_AUTHENTICATOR_EXCEPTION);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(SCE_COMPANION_UTIL_PSN_ERROR_LS_IOEXCEPTION);
            }
            // Reached for failed results, for results with an empty token, and for the two caught
            // exceptions; the dialog is shown without sign-out.
            onErrorOccurred(false);
        }
    };

    /**
     * Maps an exception from an OAuth client request to an error code: NameNotFoundException,
     * SecurityException, or any other exception. It then shows the generic dialog.
     */
    protected final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback = new CompanionUtilAuthorizeExceptionCallback() {
        @Override
        public void callbackCall(Exception e) {
            int error;

            if (e instanceof PackageManager.NameNotFoundException) {
                error = SCE_COMPANION_UTIL_PSN_ERROR_LS_NAME_NOT_FOUND_EXCEPTION;
            } else if (e instanceof SecurityException) {
                error = SCE_COMPANION_UTIL_PSN_ERROR_LS_SECURITY_EXCEPTION;
            } else {
                // Other Exceptions
                error = SCE_COMPANION_UTIL_PSN_ERROR_LS_OTHER_EXCEPTION;
            }

            setPsnError(error);
            onErrorOccurred(false);
        }
    };

    protected void doAuthorizeProcess() {
        // The mode is set before the request so that terminate can cancel it if the activity
        // finishes first.
        mMode = Mode.AUTH;
        mOAuthClient.authorize(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(), mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    /**
     * Force-closes the session only while bound, then switches to request code 266 and clears the
     * stored token, account and digest before asking for another user.
     */
    protected void doAuthorizeAsAnotherUserProcess() {
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            // Sent only while bound.
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }
        mRequestCode = 266;
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(), mAuthorizeCallback, mAuthorizeExceptionCallback);
    }
    

    /************************
     *
     * Private Method
     */
    
    private void preparePermissions() {
        // check runtime permission
        Set<String> permissionSet = mOAuthClient.getRequiredRuntimePermissions(this);
        // Permissions already held lead straight to authorization. Otherwise they are requested
        // when runtime permissions apply, with the answer arriving in onRequestPermissionsResult;
        // if runtime permissions do not apply, the activity finishes as not granted.
        boolean isGrantedPermission = CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissionSet);

        if (isGrantedPermission) {
            // account permission, continue process
            setup();
            doAuthorize();
        } else {
            // require check permission
            boolean needPermissionCheck = CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this);
            if (needPermissionCheck) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissionSet, REQUEST_PERMISSION_FOR_AUTHORIZE);
            } else {
                // error permission, auth error process
                finishResult(null, CompanionUtilResult.ERROR_PERMISSION_NOT_GRANTED, getErrorDetail(), 0);
            }
        }
    }

    private void setup() {
        mOAuthClient.setup(this, false);
    }

    /**
     * Code 266 takes the another-user path and every other code takes doAuthorizeProcess. An
     * ActivityNotFoundException stores error 0 and shows the generic dialog.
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
                    doAuthorizeProcess();
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    /**
     * Connection for binding with CompanionUtilSessionService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG,"onServiceConnected");
            // The binder must be a SessionServiceBinder. If getService returns null, nothing is
            // registered or started and the activity stays open.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
            } else {
                mSessionServiceIf.registerCallback(CompanionUtilAuthorizeBaseActivity.this);
                preparePermissions();
            }
        }

        // Only drops the local reference and callback; authorization is not restarted and nothing
        // rebinds.
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG,"onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeBaseActivity.this);
                mSessionServiceIf = null;
            }
        }
    };
}
