/*
 * Shows the servers that a bound session service discovers and returns the one the user picks to
 * the calling activity. onCreate binds the service, and once it connects the activity registers
 * itself as the callback and restarts discovery. Service callbacks reach onResultReady, which
 * posts them to mHandler so the list adapter is changed on the thread that built the handler.
 * mList is shared with each adapter built in updateView. Each exit path puts a server entry in the
 * "ServerData" extra: the picked server, an empty entry on cancel, or an empty entry with
 * ERROR_SESSION_FAILED when there is no network or discovery fails to start.
 */
package com.ralverio.companionutil;

import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class is used to show a list of servers found by the discovery.
 * To use this activity, call startActivityForResult for this activity(CompanionUtilDiscoveryActivity)
 * in your own activity; the selected server is returned in the result Intent.
 */
public class CompanionUtilDiscoveryActivity extends CompanionUtilBaseListActivity implements
        ICompanionUtilSessionServiceCallback {
    private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();
    /**
     * Handler message codes that onResultReady maps from the service's added, removed and changed
     * callback codes.
     */
    private static final int MSG_ADD_SERVER = 0;
    private static final int MSG_DELETE_SERVER = 1;
    private static final int MSG_CHANGE_SERVER = 2;

    /**
     * Stays null until onServiceConnected gets it, and is reset to null on unbind or disconnect,
     * so every use checks for null first.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;

    private CompanionUtilDiscoveryHandler mHandler;

    private Button mButtonCancel;
    /**
     * Created once in onCreate, and the same list object is handed to every adapter that
     * updateView builds.
     */
    private ArrayList<CompanionUtilServerData> mList = null;
    private CompanionUtilServerListAdapter mAdapter = null;

    /**
     * Holds the activity only through a weak reference, so a message handled after the activity is
     * gone or finishing is dropped by the check in handleMessage.
     */
    private static class CompanionUtilDiscoveryHandler extends Handler {
        private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;

        // コンストラクタ
        public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
            mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            /** コールバックからのメッセージ処理 */
            CompanionUtilDiscoveryActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) return;

            switch (msg.what) {
            case MSG_ADD_SERVER:
                // msg.obj is the result object that onResultReady passed through; the cast expects
                // server data for the add and remove cases.
                activity.mAdapter.add((CompanionUtilServerData) msg.obj);
                break;

            case MSG_DELETE_SERVER:
                activity.mAdapter.remove((CompanionUtilServerData) msg.obj);
                break;

            case MSG_CHANGE_SERVER:
                // Only refreshes the list views; the object carried in msg.obj is not read here.
                activity.mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor();

        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // Binding is asynchronous, so mSessionServiceIf is still null when onStart first runs, and
        // the first discovery is started from onServiceConnected instead.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        mHandler = new CompanionUtilDiscoveryHandler(this);

        // Window features must be requested before setContentView, which updateView calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mList = new ArrayList<CompanionUtilServerData>();
        updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // リフレッシュ
        super.onConfigurationChanged(newConfig);
        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
        // Inflates the layout again, builds a fresh adapter over mList and reconnects the cancel
        // button.
        updateView();
    }

    private void updateView() {
        setContentView(R_layout("companionutil_layout_activity_discovery"));
        mAdapter = new CompanionUtilServerListAdapter(this, R_layout("companionutil_layout_column"), mList);
        setListAdapter(mAdapter);

        // キャンセルボタン
        mButtonCancel = (Button) findViewById(R_id("com_ralverio_companionutil_id_discovery_cancel_button"));
        mButtonCancel.setOnClickListener(new onButtonCancelClick());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service is released only when the activity is finishing, so the binding survives an
        // ordinary pause.
        if (isFinishing()) {
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(this);
                unbindService(mConnection);
                mSessionServiceIf = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mSessionServiceIf != null) {
            // Discovery runs only while the activity is visible, because onStart starts it again.
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mSessionServiceIf != null) {
            // The list starts empty on return, then refills from the add messages that follow
            // the start-discovery command.
            mAdapter.clear();
            // Discovery is always stopped before it is started, here and in onServiceConnected.
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");

        // Clears queued callback messages so none reach the adapter after destruction.
        mHandler.removeMessages(MSG_ADD_SERVER);
        mHandler.removeMessages(MSG_CHANGE_SERVER);
        mHandler.removeMessages(MSG_DELETE_SERVER);
        // Skipped when onPause has already unregistered and unbound, since that also nulls the
        // field.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);
            mSessionServiceIf = null;
        }
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int pos, long id) {
        super.onListItemClick(lv, v, pos, id);

        CompanionUtilServerData serverData = (CompanionUtilServerData) lv.getItemAtPosition(pos);
        // Sets the error to -1 and the detail error to 0 on the chosen entry before it goes to the
        // service and the caller.
        serverData.setError(-1);
        serverData.setDetailError(0);

        CompanionUtilLogUtil.i(TAG, String.format(Locale.ENGLISH, "onListItemClick: %s", serverData.getName()));

        // The service also keeps the selection, besides it being returned in the result Intent.
        if (mSessionServiceIf != null) mSessionServiceIf.setServerData(serverData);
        Intent intent = new Intent();
        intent.putExtra("ServerData", serverData);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // With no network the service reference is never taken, so the field stays null and
            // only the error dialog is shown.
            if (CompanionUtilManager.isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
                CompanionUtilLogUtil.d(TAG, "onServiceConnected");
                mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
                if (mSessionServiceIf == null) {
                    CompanionUtilLogUtil.e(TAG, "getService() is failed");
                } else {
                    // サービスにコールバック登録
                    mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
                    String[] result = mSessionServiceIf.serviceCommand(
                            CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
                    if (result != null) {
                        // A null result, or any first value other than "false", is treated as a
                        // started discovery.
                        if (result[0].equals("false")) {
                            // The service reported failure; show the network error.
                            mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                            showNetworkErrorDialog();
                        }
                    }
                }
            } else {
                showNetworkErrorDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Unregisters here because, after a disconnect, onPause and onDestroy find the field
            // null and skip their own release.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }
    };


    /**
     * The OK button and cancelling the dialog both return the same result: an empty entry with
     * ERROR_SESSION_FAILED and ERROR_DETAIL_NO_NETWORK, with that error also used as the result
     * code, and then finish.
     */
    private void showNetworkErrorDialog() {
        String errString = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
        CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
        alertDialog.setMessage(errString);
        alertDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // エラーを返却
                CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                serverData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);

                Intent intent = new Intent();
                intent.putExtra("ServerData", serverData);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // エラーを返却
                CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                serverData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);

                Intent intent = new Intent();
                intent.putExtra("ServerData", serverData);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                finish();
            }
        });
        // No dialog is shown once the activity is already finishing.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    public void onResultReady(int command, Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");

        switch (command) {
        case CompanionUtilSessionService.CALLBACK_SERVER_ADDED:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_ADD_SERVER, result));
            break;

        case CompanionUtilSessionService.CALLBACK_SERVER_REMOVED:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DELETE_SERVER, result));
            break;

        case CompanionUtilSessionService.CALLBACK_SERVER_CHANGED:
            mHandler.sendMessage(Message.obtain(mHandler, MSG_CHANGE_SERVER, result));
            break;

        case 20:
            // This command code ends the activity without setting a result.
            finish();
            break;
        }
    }

    /**
     * Cancel also returns RESULT_OK, with an entry built from blank fields and both errors 0, so
     * the caller must inspect the returned entry to tell a cancel from a pick.
     */
    class onButtonCancelClick implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            // サーバData作成
            CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
            serverData.setError(0);
            serverData.setDetailError(0);

            CompanionUtilLogUtil.d(TAG, String.format(Locale.ENGLISH, "onButtonCancelClick: %s", serverData.getName()));

            Intent intent = new Intent();
            intent.putExtra("ServerData", serverData);
            setResult(Activity.RESULT_OK, intent);

            if (mSessionServiceIf != null) {
                // Stops discovery at once rather than waiting for onStop to do it.
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            }
            finish();
        }
    }
}
