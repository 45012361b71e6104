/*
 * Wires a caller's callback to account events coming from the SSO client library and to account
 * broadcasts from the system. It also configures which SSO client attribute the library uses.
 * initialize starts the shared CompanionUtilOAuthClient with this manager's SSO event listener and
 * then registers a broadcast receiver; terminate undoes both, in the same order. Both event
 * sources end in notifyEvent, which hands an EventType and the event's Bundle to the callback.
 * setConfigAttribute is static and keeps one NpSsoClientAttribute shared by every manager,
 * replacing it only when the package or environment changes.
 */
package com.ralverio.companionutil.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.HashSet;
import java.util.Set;

/**
 * A utility class to take some actions regarding user account on PlayStation(R)
 * Network.
 */
public class CompanionUtilNpAccountManager {
	private static final String TAG = CompanionUtilNpAccountManager.class.getSimpleName();
	private static final String PSAPP = "com.scee.psxandroid";
	private static final String PSAPP_DEV = "com.ralverio.systemcompanionappsample";
	/**
	 * Used both to register and to unregister the receiver, so those two calls always go through
	 * the same context.
	 */
	private Context mContext;
	private ICompanionUtilNpAccountManagerCallback mCallback;

	public enum EventType {
		INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT, ACCOUNT_ADDED, ACCOUNT_CHANGED, ACCOUNT_REMOVED,
	}

	/**
	 * Passed to the OAuth client in initialize; only the two SSO event types handled below reach
	 * the callback, and all other types are dropped after being logged.
	 */
	private final OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
		@Override
		public void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle data) {
			CompanionUtilLogUtil.i(TAG, "onSsoEvent type: " + type);

			switch (type) {
			case ACCOUNT_SIGNED_OUT:
				notifyEvent(EventType.ACCOUNT_SIGNED_OUT, data);
				break;

			case INSTANCE_INVALIDATED:
				// The client instance is updated before the callback runs, so a handler reacting
				// to the event runs after updateInstance has returned.
				updateInstance();
				notifyEvent(EventType.INSTANCE_INVALIDATED, data);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Static and shared across all managers; it is null until the first setConfigAttribute call,
	 * which compares against it to skip reinstalling an unchanged configuration.
	 */
	private static NpSsoClientAttribute mNpSsoClientAttribute = null;
	/**
	 * Client attribute that switches package name and allowed signature fingerprints depending on
	 * isDebug.
	 */
	private static final class NpSsoClientAttribute extends SsoClientAttribute {
		private static final HashSet<String> mFingerprintSet = new HashSet<String>();
		static {
			// add fingerprint(s) allowed for debug.
			mFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");
		}

		private final String mPackageName;
		private final int mEnvironment;

		public NpSsoClientAttribute(String packageName, int environment) {
			mPackageName = packageName;
			mEnvironment = environment;
		}

		@Override
		public String getPackageName() {
			// In debug, the configured package is used instead of the default one.
			return isDebug() ? mPackageName : super.getPackageName();
		}

		@Override
		public Set<String> getSignatureFingerprintSet() {
			// In debug, the fingerprint(s) in mFingerprintSet are allowed in addition
			// to the default ones.
			Set<String> set;

			if (isDebug()) {
				// The static set is copied first so that addAll does not grow the shared set on
				// every call.
				set = new HashSet<String>(mFingerprintSet);
				set.addAll(super.getSignatureFingerprintSet());
			} else {
				set = super.getSignatureFingerprintSet();
			}

			return set;
		}

		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if (o != null && (o instanceof NpSsoClientAttribute)) {
				NpSsoClientAttribute obj = (NpSsoClientAttribute) o;
				// This compares the result of getPackageName, which depends on isDebug, together
				// with the environment; the raw mPackageName fields are not compared.
				if (obj.getPackageName().equals(getPackageName()) && obj.getEnvironment() == mEnvironment) {
					ret = true;
				}
			}
			return ret;
		}

		public int getEnvironment() {
			return mEnvironment;
		}

		/**
		 * PSAPP is debug for any environment other than 0, PSAPP_DEV is always debug, and any
		 * other package logs a warning and counts as not debug.
		 */
		public boolean isDebug() {
			boolean isDebug;

			if (mPackageName.equals(PSAPP)) {
				if (mEnvironment == 0) {
					isDebug = false;
				} else {
					isDebug = true;
				}
			} else if (mPackageName.equals(PSAPP_DEV)) {
				isDebug = true;
			} else {
				CompanionUtilLogUtil.w(TAG, "unknown packageName: " + mPackageName);
				isDebug = false;
			}

			return isDebug;
		}
	}

	/**
	 * Bit flags that can be OR-ed together; USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW evaluates to
	 * 0x0003.
	 */
	public static final int USE_SSO_TYPE_WEB_BROWSER = 0x0000;
	public static final int USE_SSO_TYPE_SSO_SERVICE = 0x0001;
	public static final int USE_SSO_TYPE_INAPP_WEBVIEW = 0x0002;
	public static final int USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW = USE_SSO_TYPE_SSO_SERVICE
			| USE_SSO_TYPE_INAPP_WEBVIEW;

	/**
	 * Initializes the OAuth client and registers the account change receiver.
	 */
	public void initialize(int useSsoTypes) {
		CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null, useSsoTypes);
		// Registered after the client is set up, because onReceive reads the client's SSO type.
		registerAccountChangeReceiver();
	}

	/**
	 * Changes the SSO types used by the OAuth client.
	 */
	public void changeSsoType(int useSsoTypes) {
		CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(useSsoTypes);
	}

	/**
	 * Terminates the OAuth client and unregisters the account change receiver.
	 */
	public void terminate() {
		CompanionUtilOAuthClient.INSTANCE.terminate();
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so terminate must follow initialize and must run only once per registration.
		unregisterAccountChangeReceiver();
	}

	/**
	 * Updates the instance of SSO.
	 */
	private static void updateInstance() {
		CompanionUtilOAuthClient.INSTANCE.updateInstance();
	}

	private void registerAccountChangeReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
		intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
		intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");

		// With a null permission and a null scheduler, any sender may deliver these actions, and
		// onReceive runs on the main thread.
		mContext.registerReceiver(mAccountChangeReceiver, intentFilter, null, null);
	}

	private void unregisterAccountChangeReceiver() {
		mContext.unregisterReceiver(mAccountChangeReceiver);
	}

	private final BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			// Bundles that verifyResponseBundle rejects, which includes intents carrying no
			// extras, end the handling with no event.
			if (!CompanionUtilOAuthClient.verifyResponseBundle(data)) {
				return;
			}
			SsoType ssoType = CompanionUtilOAuthClient.INSTANCE.getSsoType();

			CompanionUtilLogUtil.i(TAG, "onReceive: ssoType = " + ssoType + " action = " + action);

			// Account broadcasts are forwarded only while the client reports SSO_SERVICE; under
			// any other SSO type they are logged and ignored.
			if (ssoType == SsoType.SSO_SERVICE) {
				if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
					onReceivedAccountAdd(context, data);
				} else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
					onReceivedAccountChange(context, data);
				} else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
					onReceivedAccountRemoval(context, data);
				}
			}
		}

		private void onReceivedAccountAdd(Context context, Bundle data) {
			CompanionUtilLogUtil.w(TAG, "onReceivedAccountAdd");
			notifyEvent(EventType.ACCOUNT_ADDED, data);
		}

		private void onReceivedAccountChange(Context context, Bundle data) {
			CompanionUtilLogUtil.w(TAG, "onReceivedAccountChange");
			notifyEvent(EventType.ACCOUNT_CHANGED, data);
		}

		private void onReceivedAccountRemoval(Context context, Bundle data) {
			CompanionUtilLogUtil.w(TAG, "onReceivedAccountRemoval");
			notifyEvent(EventType.ACCOUNT_REMOVED, data);
		}
	};

	/**
	 * Constructor
	 *
	 * @param context
	 *            Indicate application context
	 * @param callback
	 *            Indicate implementation class of callback interface
	 */
	public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	/**
	 * Resolves the effective package and installs the attribute. The caller's own package is kept
	 * when it is PSAPP or PSAPP_DEV; any other package maps to PSAPP_DEV for environment 1 and to
	 * PSAPP for every other value. Example: another app with environment 2 maps to PSAPP, and
	 * because the environment is not 0, the result counts as debug.
	 */
	public static void setConfigAttribute(Context context, int environment) {
		String packageName = context.getPackageName();
		// Other applications are mapped to the SSO service package of the environment.
		if (!packageName.equals(PSAPP) && !packageName.equals(PSAPP_DEV)) {
			if (environment == 0) {
				packageName = PSAPP;
			} else if (environment == 1) {
				packageName = PSAPP_DEV;
			} else {
				packageName = PSAPP;
			}
		}

		NpSsoClientAttribute npSsoClientAttribute = new NpSsoClientAttribute(packageName, environment);
		// On the first call the stored attribute is null, so equals returns false and the
		// attribute is always installed; a later call with the same package and environment
		// changes nothing.
		if (!npSsoClientAttribute.equals(mNpSsoClientAttribute)) {
			mNpSsoClientAttribute = npSsoClientAttribute;
			SsoClientConfiguration.setAttribute(mNpSsoClientAttribute);
			// The SSO instance is refreshed only for debug attributes; a non-debug change is only
			// set on the configuration.
			if (mNpSsoClientAttribute.isDebug()) {
				updateInstance();
			}
		}
	}

	/**
	 * Shared end point of the SSO listener and the broadcast receiver, so every forwarded event
	 * reaches the callback through this method.
	 */
	private void notifyEvent(EventType eventType, Bundle data) {
		showToast(eventType);
		mCallback.handleEvent(eventType, data);
	}

	private void showToast(EventType eventType) {
		// Intentionally left empty.
	}
}
