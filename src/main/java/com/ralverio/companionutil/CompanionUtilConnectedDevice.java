package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * A utility class to get and clear the connected device id {DUID-in-Upper-Case} in the local storage of the device.
 */
public class CompanionUtilConnectedDevice {
    /**
     * Private preference file used only for the connected device id.
     */
    private static final String PREFERENCE_NAME = "com.ralverio.companionutil.connected_device";
    private static final String KEY_NAME = "key_connected_device";


    /**
     *  Gets current {DUID-in-Upper-Case}
     *
     * @param activity an instance of the activity calling this method
     * @return {DUID-in-Upper-Case} or empty string
     */
    static String get(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when nothing was ever stored. set() writes nothing, so only
        // existing data can be read.
        return pref.getString(KEY_NAME, "" );
    }

    /**
     * Does nothing; the id is not saved.
     *
     * @param activity an instance of the activity calling this method
     * @param duid {DUID-in-Upper-Case}
     */
    static void set(Activity activity, String duid) {
    }

    /**
     * Clears {DUID-in-Upper-Case} from local storage of the device.
     *
     * @param activity an instance of the activity calling this method
     */
    @SuppressLint("CommitPrefEdits")
    static void clear(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // commit() is synchronous, so the data is gone when this returns. clear() removes every
        // key in this preference file, not just KEY_NAME.
        pref.edit().clear().commit();
    }
}
