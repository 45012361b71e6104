/*
 * Binds the app to the session service and runs one-shot discovery rounds for a game. The bind
 * outcome reaches the activity as a pending result under request code 514, and getResult turns it
 * into a result code. Discovery needs a bound service and stored initial info; it runs on its own
 * thread and posts a CompanionUtilDiscoveryResult to the handler. A round counter guarded by the
 * object's lock lets at most one round deliver at a time and keeps cancelled rounds silent.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's entry point for a game: binds the session service and runs console discovery
 * rounds, whose results reach the handler given to bindService as what = 513.
 */
public class CompanionUtilManager {
    private static final String TAG = CompanionUtilManager.class.getSimpleName();

    /** The request code under which the bind result reaches the activity's onActivityResult. */
    static final int REQUEST_BIND_SERVICE = (2 << 8) + 2;
    public static final int MSG_DISCOVERY_RESULT = 513;
    private static final String EXTRA_RESULT = "result";

    private final int mRequestCodeOffset;
    private Activity mActivity;
    private Handler mHandler;
    private ICompanionUtilSessionService mService;
    /**
     * True only after a successful bind and before unbindService; mService can still be null
     * meanwhile, until the connection arrives or after the service disconnects.
     */
    private boolean mBound = false;
    /** Counts started rounds; a round whose number is no longer current delivers nothing. */
    private int mRound = 0;
    private boolean mRoundRunning = false;

    public CompanionUtilManager(int requestCodeOffset) {
        mRequestCodeOffset = requestCodeOffset;
    }

    public void bindService(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        Intent intent = new Intent(activity, CompanionUtilSessionService.class);
        // Binding through the application context ties the binding to the app rather than the
        // activity. Success here only means the request was accepted; the service itself arrives
        // in onServiceConnected.
        mBound = activity.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        CompanionUtilLogUtil.d(TAG, "bindService offset[" + mRequestCodeOffset + "] bound[" + mBound + "]");
        if (!mBound) {
            // A refused bind is reported at once through the same pending-result path, so the
            // activity handles both outcomes in onActivityResult.
            deliverBindResult(CompanionUtilResult.ERROR_BIND_FAILED);
        }
    }

    /**
     * Sends the bind outcome to the activity's onActivityResult under REQUEST_BIND_SERVICE.
     */
    private void deliverBindResult(int result) {
        Intent data = new Intent().putExtra(EXTRA_RESULT, result);
        // The result code only tells success from failure; the exact code travels in the "result"
        // extra, which getResult reads back.
        int resultCode = result == CompanionUtilResult.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        try {
            PendingIntent pendingResult = mActivity.createPendingResult(REQUEST_BIND_SERVICE, data,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            if (pendingResult != null) {
                pendingResult.send(mActivity, resultCode, data);
            }
        } catch (PendingIntent.CanceledException e) {
            CompanionUtilLogUtil.e(TAG, "bind result not delivered: " + e.getMessage());
        }
    }

    /**
     * @return for the bind request, an Integer: RESULT_OK (-1) when bound, otherwise an error code
     *         of CompanionUtilResult; null for any other request.
     */
    public Object getResult(int request, int result, Intent data) {
        if (request != REQUEST_BIND_SERVICE) {
            return null;
        }
        if (result == Activity.RESULT_OK) {
            return Integer.valueOf(CompanionUtilResult.RESULT_OK);
        }
        // A canceled result without data, or without the extra, falls back to ERROR_BIND_FAILED.
        int error = data == null ? CompanionUtilResult.ERROR_BIND_FAILED
                : data.getIntExtra(EXTRA_RESULT, CompanionUtilResult.ERROR_BIND_FAILED);
        return Integer.valueOf(error);
    }

    public void setInitialInfo(CompanionUtilInitialInfo info) throws CompanionUtilInitialInfoException {
        // All checks run before storing, so a rejected info never replaces one stored earlier.
        if (info == null || isEmpty(info.getClientId()) || isEmpty(info.getClientSecret())) {
            throw new CompanionUtilInitialInfoException("client id and secret are required");
        }
        if (info.getServer() != 0 && info.getServer() != 1) {
            throw new CompanionUtilInitialInfoException("unknown server " + info.getServer());
        }
        CompanionUtilStoreInitialInfo.getInstance().set(info);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Starts one discovery round; its result reaches the handler when the round ends.
     */
    public synchronized void startDiscovery(List<String> titleIds) {
        // The checks run in this order: service bound, initial info stored, no round running. Each
        // one throws before any state changes.
        if (mService == null) {
            throw new CompanionUtilException("session service is not bound");
        }
        if (!CompanionUtilStoreInitialInfo.getInstance().isSet()) {
            throw new CompanionUtilInitialInfoException("initial info is not set");
        }
        if (mRoundRunning) {
            throw new CompanionUtilDiscoveryException("discovery is already running",
                    CompanionUtilDiscoveryException.ERROR_ALREADY_RUNNING);
        }
        mRoundRunning = true;
        // For example, after rounds 1 and 2 this round takes number 3. If cancelDiscovery then
        // raises the counter to 4, this thread's result for round 3 no longer matches and is
        // dropped.
        final int round = ++mRound;
        // The ids are copied, so changes to the caller's list after this call do not reach the
        // worker thread.
        final List<String> titles = titleIds == null ? null : new ArrayList<String>(titleIds);
        // Connectivity is read here on the caller's thread; without a connection the worker only
        // builds the no-Wi-Fi result and delivers it.
        final boolean connected = isNetworkConnected(mActivity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                CompanionUtilDiscoveryResult result = new CompanionUtilDiscoveryResult();
                if (!connected) {
                    result.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                    result.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                    result.setReason(CompanionUtilDiscoveryResult.REASON_NO_WIFI);
                } else {
                    try {
                        for (CompanionUtilServerData data : CompanionUtilSessionService.discover(titles).values()) {
                            result.addServer(data);
                        }
                        result.setError(CompanionUtilResult.RESULT_OK);
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "discovery failed: " + e.getMessage());
                        result.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                        result.setDetailError(CompanionUtilResult.ERROR_DETAIL_NETWORK_DISCONNECTED);
                    }
                }
                deliverRound(round, result);
            }
        }, "CompanionUtilDiscovery").start();
    }

    private synchronized void deliverRound(int round, CompanionUtilDiscoveryResult result) {
        // Drops the results of cancelled or superseded rounds. For example, round 3 is cancelled
        // (counter 4) and round 5 starts; round 3's late result sees 3 != 5 and leaves round 5's
        // running flag alone.
        if (round != mRound || !mRoundRunning) {
            return;
        }
        mRoundRunning = false;
        if (mHandler != null) {
            // The result travels as the message's obj with what = 513 and is handled on the
            // handler's thread.
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DISCOVERY_RESULT, result));
        }
    }

    /**
     * Ends the running round; it delivers no result.
     */
    public synchronized void cancelDiscovery() {
        // Clearing the flag lets a new round start at once, and raising the counter makes the old
        // round's thread drop its result.
        mRoundRunning = false;
        mRound++;
    }

    public synchronized void unbindService() {
        if (!mBound) {
            throw new CompanionUtilException("session service is not bound");
        }
        // Cancelling first keeps a round that is still running from posting to the handler after
        // the unbind.
        cancelDiscovery();
        mBound = false;
        mService = null;
        mActivity.getApplicationContext().unbindService(mConnection);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (CompanionUtilManager.this) {
                // The cast holds only when the service runs in this process and returns its
                // SessionServiceBinder. The field is set under the object's lock so that
                // startDiscovery sees it.
                mService = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            }
            // Success is sent only after mService is set, so the activity can start discovery as
            // soon as onActivityResult reports it.
            deliverBindResult(CompanionUtilResult.RESULT_OK);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (CompanionUtilManager.this) {
                // mBound stays true here, so unbindService still releases the binding; until the
                // service reconnects, startDiscovery throws.
                mService = null;
            }
        }
    };
}
