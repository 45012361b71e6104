/*
 * Wraps Android runtime permission checks made through the support library's PermissionChecker and
 * ActivityCompat. The Activity overload of checkSelfPermissions and requestPermissions record, for
 * each permission they check, whether a rationale should be shown, in a static map shared by all
 * callers. isAlreadySetNeverAskAgain later reads that recorded flag alongside the current one to
 * tell a denial that can be asked again from one that cannot. So an Activity check or request must
 * run before isAlreadySetNeverAskAgain for the recorded flag to count.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CompanionUtilRuntimePermissionUtils {
	private static final String TAG = CompanionUtilRuntimePermissionUtils.class.getSimpleName();

	/**
	 * Rationale flag seen at the last Activity check of each permission name. A later check
	 * overwrites it; a name never checked reads as false.
	 */
	private static final Map<String, Boolean> mRequestPermissionRationale = new HashMap<String, Boolean>();

	/**
	 * Returns true only if the array has at least one entry and every entry is PERMISSION_GRANTED.
	 * For example {GRANTED, DENIED} returns false at the second entry, and an empty array returns
	 * false.
	 */
	static public boolean verifyPermissions(int[] grantResults) {
		boolean ret = false;
		// At least one result must be checked.
		if (grantResults.length >= 1) {
			for (int result : grantResults) {
				// Verify that each required permission has been granted, otherwise return false.
				if (result != PackageManager.PERMISSION_GRANTED) {
					CompanionUtilLogUtil.w(TAG, "verifyPermissions(false)");
					return ret;
				}
			}
			CompanionUtilLogUtil.d(TAG, "verifyPermissions(true)");
			ret = true;
		} else {
			// Permission has not been granted.
			CompanionUtilLogUtil.w(TAG, "verifyPermissions(false)");
		}
		return ret;
	}

	/**
	 * Only checks and records no rationale flags. An empty set returns true, and the loop stops at
	 * the first permission not granted.
	 */
	static public boolean checkSelfPermissions(Context context, Set<String> permissions) {
		boolean ret = true;
		for (String permission : permissions) {
			if (!CompanionUtilRuntimePermissionUtils.checkSelfPermission(context, permission)) {
				ret = false;
				break;
			}
		}
		CompanionUtilLogUtil.d(TAG, "checkSelfPermissions(" + ret + ")");
		return ret;
	}

	static public boolean checkSelfPermission(Context context, String permission) {
		boolean ret = false;
		if (PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Records the rationale flag before checking, so that isAlreadySetNeverAskAgain can compare it
	 * later.
	 */
	static private boolean _checkSelfPermission(Activity activity, String permission) {

		CompanionUtilRuntimePermissionUtils.setShouldShowRequestPermissionRationale(activity, permission);

		return CompanionUtilRuntimePermissionUtils.checkSelfPermission(activity, permission);
	}

	/**
	 * Because of the break, rationale flags are recorded only up to and including the first
	 * permission not granted. An empty set returns true.
	 */
	static public boolean checkSelfPermissions(Activity activity, Set<String> permissions) {
		boolean ret = true;
		for (String permission : permissions) {
			if (!CompanionUtilRuntimePermissionUtils._checkSelfPermission(activity, permission)) {
				ret = false;
				break;
			}
		}
		CompanionUtilLogUtil.d(TAG, "checkSelfPermissions(" + ret + ")");
		return ret;
	}

	/**
	 * True only for a non-empty array in which no denied permission has its current or recorded
	 * rationale flag set. Granted permissions leave the result alone. For example, a denied
	 * permission whose flags are both false keeps the result true.
	 */
	static public boolean isAlreadySetNeverAskAgain(Activity activity, String[] permissions) {

		boolean ret = (permissions.length > 0);

		for (String permission : permissions) {
			boolean rat1 = CompanionUtilRuntimePermissionUtils.shouldShowRequestPermissionRationale(activity,
					permission);
			boolean rat2 = CompanionUtilRuntimePermissionUtils.getShouldShowRequestPermissionRationale(permission);

			boolean check = (PermissionChecker.checkSelfPermission(activity,
					permission) == PackageManager.PERMISSION_GRANTED);

			// if checkPermission is false
			if (!check) {
				// if a rationale should be shown now or was to be shown before,
				// the permission can still be requested, so never ask again
				// is not set.
				if (rat1 || rat2) {
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * True as soon as any one permission needs a rationale; an empty array gives false.
	 */
	static public boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
		boolean ret = false;
		for (String permission : permissions) {
			// if shouldShowRequstPermission is true even once
			if (CompanionUtilRuntimePermissionUtils.shouldShowRequestPermissionRationale(activity, permission)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	static public boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		boolean ret = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

		CompanionUtilLogUtil.d(TAG, "shouldShowRequestPermissionRationale(" + ret + "):" + permission);

		return ret;
	}

	/**
	 * Skips null names and requests only permissions not yet granted, recording each one's
	 * rationale flag along the way. If every permission is already granted, no request is made, so
	 * no result arrives for requestCode.
	 */
	static public void requestPermissions(Activity activity, Set<String> permissions, int requestCode) {
		List<String> requestPermissionList = new ArrayList<String>();
		for (String permission : permissions) {
			if (permission != null) {
				if (!CompanionUtilRuntimePermissionUtils._checkSelfPermission(activity, permission)) {
					requestPermissionList.add(permission);
				}
			}
		}
		if (requestPermissionList.size() > 0) {
			ActivityCompat.requestPermissions(activity, requestPermissionList
					.toArray(new String[requestPermissionList.size()]), requestCode);
		}
	}

	/**
	 * Uses the app's targetSdkVersion, or 23 when no ApplicationInfo is returned, in which case
	 * the result is true. For example, a target of 22 gives false and 23 or above gives true.
	 */
	static public boolean enableRuntimePermission(Context con) {
		int target_sdk_ver = 23;
		ApplicationInfo ai = con.getApplicationInfo();
		if (ai != null) {
			target_sdk_ver = ai.targetSdkVersion;
		}

		// API Level target >= 23{Android6.0Marshmallow}
		if (target_sdk_ver >= 23) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites any flag stored earlier for this permission.
	 */
	static private void setShouldShowRequestPermissionRationale(Activity activity, String permission) {
		CompanionUtilRuntimePermissionUtils.mRequestPermissionRationale.put(permission,
				CompanionUtilRuntimePermissionUtils.shouldShowRequestPermissionRationale(activity, permission));
	}

	/**
	 * Returns false for a permission that no Activity check has recorded.
	 */
	static private boolean getShouldShowRequestPermissionRationale(String permission) {
		boolean ret = false;

		if (CompanionUtilRuntimePermissionUtils.mRequestPermissionRationale.containsKey(permission)) {
			ret = CompanionUtilRuntimePermissionUtils.mRequestPermissionRationale.get(permission).booleanValue();
		}
		return ret;
	}
}
